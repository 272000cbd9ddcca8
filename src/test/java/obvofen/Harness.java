/*
 * Shared test driver. start copies src/main/appPath into a fresh temporary appDir, starts a
 * StandInServer on two free ports and resets config.properties to point at it. It also installs a
 * SecurityManager that turns System.exit into an Exit error while trapExit is set, and starts a
 * daemon thread that answers dialogs. Tests queue expected dialogs with answer, using click,
 * choose, type, pick or close, then call run or AppletTest.page; the thread matches each new
 * JDialog against the head of the queue in order, records its text in seen and any mismatch in
 * failures, and check asserts both. The other helpers build input files and verify signatures with
 * Bouncy Castle.
 */
package obvofen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.Permission;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import stubs.StandInServer;

/**
 * Runs ConverterAndSignerMain.main as a user would: against the stand-in server on
 * free localhost ports, with an appPath folder of its own, answering the dialogs in
 * the order given and trapping System.exit.
 */
class Harness {

	static final String PIN = "123456";
	static int port;
	static int httpsPort;
	static File appDir;
	static File work;
	static StandInServer server;
	/**
	 * Text of every dialog met since the last run or page, in order; used in assertion messages
	 * and by tests that read a dialog's content.
	 */
	static final List<String> seen = new CopyOnWriteArrayList<String>();
	/**
	 * Problems found on the answering thread, where an assertion could not fail the test; check
	 * turns them into one failure.
	 */
	static final List<String> failures = new CopyOnWriteArrayList<String>();
	/**
	 * Queued pairs of a text fragment and an action, consumed one per dialog in order.
	 */
	private static final ConcurrentLinkedQueue<Object[]> answers = new ConcurrentLinkedQueue<Object[]>();
	/**
	 * Dialogs already answered; weak keys let disposed windows be collected, and the map stops a
	 * dialog still showing at the next poll from taking a second answer.
	 */
	private static final Map<Window, Boolean> handled = Collections.synchronizedMap(new WeakHashMap<Window, Boolean>());
	/**
	 * Volatile because checkExit reads it on whatever thread calls exit; outside run, exits are
	 * not trapped.
	 */
	private static volatile boolean trapExit;

	/**
	 * An Error, not an Exception, so it passes through catch (Exception) blocks on its way back to
	 * run, carrying the exit status.
	 */
	static class Exit extends Error {
		final int code;

		Exit(int code) {
			this.code = code;
		}
	}

	static void start() throws Exception {
		port = freePort();
		httpsPort = freePort();
		work = Files.createTempDirectory("firma_test").toFile();
		appDir = new File(work, "app");
		appDir.mkdir();
		for (File file : new File("src/main/appPath").listFiles())
			Files.copy(file.toPath(), new File(appDir, file.getName()).toPath());
		server = new StandInServer(port, httpsPort, appDir, new File("target/token/ca.pem"));
		reset();
		// checkPermission allows everything, so the manager alters only exits; checkExit throws
		// only while trapExit is set, turning an exit during run into a return code.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				if (trapExit)
					throw new Exit(status);
			}
		});
		// Daemon, so the endless polling loop does not keep the JVM alive after the tests.
		Thread answering = new Thread(Harness::answerDialogs);
		answering.setDaemon(true);
		answering.start();
	}

	/** The shipped config.properties, pointed at the server, with no models. */
	static void reset() throws Exception {
		// Overwrites any config left by earlier tests and drops proxy settings; the service URLs
		// then point at the local server, and GetModelsServiceName is emptied, which ModelTest
		// sets back to GetModels.
		Files.copy(new File("src/main/appPath/config.properties").toPath(),
				new File(appDir, "config.properties").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		new File(appDir, "proxy_settings.properties").delete();
		config("WebServiceURL", "http://localhost:" + port + "/", "TimeStampServer",
				"http://localhost:" + port + "/TimeStampServer", "GetModelsServiceName", "");
	}

	/** The file that the cmd stand-in was last asked to open. */
	static String opened() throws Exception {
		File log = new File("target/cmd.log");
		// Waits up to 50 × 100 ms = 5 seconds.
		for (int i = 0; i < 50 && log.length() == 0; i++) // written, not only created
			Thread.sleep(100);
		List<String> lines = Files.readAllLines(log.toPath());
		// Deleted so the next call waits for a new write instead of reading this line again.
		log.delete();
		// The last line holds the command; dropping "/C " and the quotes leaves the path, so /C "a
		// b.pdf" becomes a b.pdf.
		return lines.get(lines.size() - 1).replace("/C ", "").replace("\"", "");
	}

	static int freePort() throws Exception {
		// Port 0 asks the system for a free port; the socket closes on return, so the server can
		// bind the port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Loads config.properties from appDir, sets the keys taken two at a time, and stores it; keys
	 * not named keep their values.
	 */
	static void config(String... keyValues) throws Exception {
		File file = new File(appDir, "config.properties");
		Properties config = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			config.load(in);
		}
		for (int i = 0; i < keyValues.length; i += 2)
			config.setProperty(keyValues[i], keyValues[i + 1]);
		try (FileOutputStream out = new FileOutputStream(file)) {
			config.store(out, null);
		}
	}

	static File file(String name, String content) throws Exception {
		// Paths are relative to work, and parents are created first, so file("a/b.txt", ...) makes
		// the folder work/a.
		File file = new File(work, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}

	/** The next dialog must show fragment; action answers it. */
	static void answer(String fragment, Consumer<Container> action) {
		// Stored as an Object pair; answerDialogs casts the action back.
		answers.add(new Object[] { fragment, action });
	}

	/** Runs main; returns the exit code, or -1 when main returns. */
	static int run(String... args) {
		seen.clear();
		System.setProperty("java.class.path", appDir + "/firmaSemplice.jar");
		// Stays -1 when main returns without calling System.exit.
		int code = -1;
		trapExit = true;
		try {
			ConverterAndSignerMain.main(args);
		} catch (Exit exit) {
			code = exit.code;
		} finally {
			trapExit = false;
		}
		// Runs after an exit as well, so unexpected dialogs fail the test either way.
		check();
		return code;
	}

	/** Every dialog was the one expected, and each answer was used. */
	static void check() {
		// Counted before clearing, so leftover answers never reach the next test even when this
		// assertion fails.
		int unused = answers.size();
		answers.clear();
		String failed = failures.toString();
		failures.clear();
		// The string form lists every problem, and seen shows which dialogs were met.
		assertEquals("[]", failed, "dialoghi: " + seen);
		assertEquals(0, unused, "risposte non usate; dialoghi: " + seen);
	}

	static Consumer<Container> click(String text) {
		return dialog -> find(dialog, AbstractButton.class, text).doClick();
	}

	/** Selects the radio button or the combo item that shows text, then clicks button. */
	static Consumer<Container> choose(String text, String button) {
		return dialog -> {
			// A combo box anywhere in the dialog takes precedence over radio buttons; each item
			// containing text is selected in turn, so the last match wins.
			JComboBox<?> combo = find(dialog, JComboBox.class, null);
			if (combo == null)
				find(dialog, AbstractButton.class, text).setSelected(true);
			else
				for (int i = 0; i < combo.getItemCount(); i++)
					if (combo.getItemAt(i).toString().contains(text))
						combo.setSelectedIndex(i);
			click(button).accept(dialog);
		};
	}

	static Consumer<Container> close() {
		// Answers by disposing the window, as closing it would, without pressing a button.
		return dialog -> ((Window) dialog).dispose();
	}

	static Consumer<Container> type(String text, String button) {
		return dialog -> {
			// Fills the first showing text component found depth-first.
			find(dialog, JTextComponent.class, null).setText(text);
			click(button).accept(dialog);
		};
	}

	static Consumer<Container> pick(File file) {
		return dialog -> {
			JFileChooser chooser = find(dialog, JFileChooser.class, null);
			chooser.setSelectedFile(file);
			// Acts as the chooser's approve button would.
			chooser.approveSelection();
		};
	}

	@SuppressWarnings("unchecked")
	static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && component.isShowing() && ((text == null)
					|| ((component instanceof AbstractButton) && ((AbstractButton) component).getText().equals(text))))
				return (T) component;
			if (component instanceof Container) {
				T found = find((Container) component, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Flattens a dialog into text: labels on their own lines, buttons as [text], table rows as
	 * cells joined by ";", recursing into every showing child; a label Fine and an OK button give
	 * "Fine\n[OK] ".
	 */
	private static void text(Container container, StringBuilder text) {
		for (Component component : container.getComponents()) {
			if (!component.isShowing())
				continue;
			if (component instanceof JLabel)
				text.append(((JLabel) component).getText()).append('\n');
			else if (component instanceof AbstractButton)
				text.append('[').append(((AbstractButton) component).getText()).append("] ");
			else if (component instanceof JTable) {
				JTable table = (JTable) component;
				for (int row = 0; row < table.getRowCount(); row++)
					for (int column = 0; column < table.getColumnCount(); column++)
						text.append(table.getValueAt(row, column)).append(column < table.getColumnCount() - 1 ? ";" : "\n");
			}
			if (component instanceof Container)
				text((Container) component, text);
		}
	}

	@SuppressWarnings("unchecked")
	private static void answerDialogs() {
		while (true) {
			try {
				// Polls every 200 ms; a dialog counts only once it is showing.
				Thread.sleep(200);
				for (Window window : Window.getWindows()) {
					if (!(window instanceof JDialog) || !window.isShowing() || handled.containsKey(window))
						continue;
					// Marked before answering, so the next poll skips it while its action is still
					// pending on the event thread.
					handled.put(window, true);
					Thread.sleep(300); // the dialog lays itself out
					StringBuilder text = new StringBuilder();
					text(window, text);
					seen.add(text.toString());
					// Each dialog consumes one queued answer whether or not it matches, so one
					// unexpected dialog also shifts every later answer.
					Object[] answer = answers.poll();
					// invokeLater returns at once, so a modal dialog's action never blocks the
					// polling loop.
					if ((answer != null) && text.toString().contains((String) answer[0]))
						SwingUtilities.invokeLater(() -> ((Consumer<Container>) answer[1]).accept(window));
					else {
						failures.add("dialogo inatteso: " + text + (answer == null ? "" : " invece di: " + answer[0]));
						// Disposing an unexpected dialog keeps a modal one from halting the
						// program; invokeAndWait finishes before the next window is examined.
						SwingUtilities.invokeAndWait(window::dispose);
					}
				}
			} catch (Exception ex) {
				// Recorded and polling goes on; the loop never ends.
				failures.add(ex.toString());
			}
		}
	}

	static File pdf(String name, String text) throws Exception {
		// Creates the parent folders and an empty file, which PdfWriter then overwrites with a
		// one-page PDF.
		File file = file(name, "");
		com.lowagie.text.Document document = new com.lowagie.text.Document();
		com.lowagie.text.pdf.PdfWriter.getInstance(document, new FileOutputStream(file));
		document.open();
		document.add(new com.lowagie.text.Paragraph(text));
		document.close();
		return file;
	}

	/** Verifies every signature of a PDF; returns the signers. */
	static List<X509Certificate> verifyPdf(File file, boolean timeStamped) throws Exception {
		byte[] bytes = Files.readAllBytes(file.toPath());
		com.lowagie.text.pdf.AcroFields fields = new com.lowagie.text.pdf.PdfReader(bytes).getAcroFields();
		List<X509Certificate> signers = new ArrayList<X509Certificate>();
		int covered = 0; // the last signature covers the whole file
		for (String name : fields.getSignatureNames()) {
			com.lowagie.text.pdf.PdfDictionary signature = fields.getSignatureDictionary(name);
			// ByteRange is [start1, length1, start2, length2], and the signed bytes are the file
			// without the gap that holds the signature; [0, 1000, 9000, 500] signs bytes 0–999 and
			// 9000–9499.
			com.lowagie.text.pdf.PdfArray range = signature.getAsArray(com.lowagie.text.pdf.PdfName.BYTERANGE);
			java.io.ByteArrayOutputStream signed = new java.io.ByteArrayOutputStream();
			for (int i = 0; i < 4; i += 2)
				signed.write(bytes, range.getAsNumber(i).intValue(), range.getAsNumber(i + 1).intValue());
			// The CMS in Contents carries no content, so it is rebuilt with the signed bytes
			// before verifying.
			signers.addAll(verify(new CMSSignedData(new org.bouncycastle.cms.CMSProcessableByteArray(signed.toByteArray()),
					org.bouncycastle.asn1.cms.ContentInfo.getInstance(new org.bouncycastle.asn1.ASN1InputStream(signature
							.getAsString(com.lowagie.text.pdf.PdfName.CONTENTS).getOriginalBytes()).readObject())),
					timeStamped));
			// The end of the farthest second range; it must equal the file length, so bytes after
			// the last signature fail the test.
			covered = Math.max(covered, range.getAsNumber(2).intValue() + range.getAsNumber(3).intValue());
		}
		assertEquals(bytes.length, covered);
		return signers;
	}

	static String commonName(X509Certificate certificate) {
		// Keeps the CN value: "CN=A B,O=X" gives "A B", and a name without CN comes back whole.
		return certificate.getSubjectX500Principal().getName().replaceAll(".*CN=([^,]*).*", "$1");
	}

	/** Verifies every signer of a CMS SignedData; returns the signers' certificates. */
	static List<X509Certificate> verify(CMSSignedData signedData, boolean timeStamped) throws Exception {
		List<X509Certificate> certificates = new ArrayList<X509Certificate>();
		for (SignerInformation signer : signedData.getSignerInfos().getSigners()) {
			// Takes the first certificate matching the signer's identifier; with none, next throws
			// NoSuchElementException.
			X509CertificateHolder holder = (X509CertificateHolder) signedData.getCertificates()
					.getMatches(signer.getSID()).iterator().next();
			X509Certificate certificate = new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter()
					.getCertificate(holder);
			// Each signer must verify against its own certificate and carry a signature timestamp
			// exactly when timeStamped is true.
			assertEquals(true, signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
			assertEquals(timeStamped, signer.getUnsignedAttributes() != null && signer.getUnsignedAttributes()
					.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken) != null);
			certificates.add(certificate);
		}
		return certificates;
	}
}
