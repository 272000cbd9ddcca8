/*
 * Runs ConverterAndSignerMain as an applet in a web page. page builds the parameter map, hosts the
 * applet in AppletHost and calls init, then waits for the startup thread while capturing
 * everything printed, so tests can look for the page calls it logs as eval lines. Each test first
 * queues its dialog answers with answer and then calls page, whose check fails the test on an
 * unexpected dialog or an unused answer. The Harness server starts once per class, and user.home
 * is moved under its work folder so that the applet's downloads land in home/firmaSempliceWeb.
 */
package obvofen;

import static obvofen.Harness.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.cms.CMSSignedData;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.AppletHost;

/** The applet in a web page, through init(). */
class AppletTest {

	/**
	 * User home for the applet; the download test reads the applet's files from its
	 * firmaSempliceWeb folder.
	 */
	static File home;

	@BeforeAll
	static void startServer() throws Exception {
		start();
		// Set before any applet runs, so files placed in the user home stay inside the temporary
		// work folder.
		home = new File(work, "home");
		System.setProperty("user.home", home.getPath());
	}

	/** Runs the applet with the page's parameters (Name, Value, ...); returns what it printed. */
	static String page(String... parameters) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		// Parameters come as name/value pairs: page("A", "1", "B", "2") maps A to 1 and B to 2,
		// and an odd count throws on the last name.
		for (int i = 0; i < parameters.length; i += 2)
			map.put(parameters[i], parameters[i + 1]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// The stream flushes on each println, so all output reaches out; the finally restores the
		// console even when init throws.
		System.setOut(new PrintStream(out, true));
		try {
			// Emptied per page so that check and the tests see only this page's dialogs.
			seen.clear();
			ConverterAndSignerMain applet = new ConverterAndSignerMain();
			new AppletHost(applet, map);
			applet.init();
			// init leaves work to a thread whose class name ends in StartAppletTheread; joining
			// it, for up to 120 seconds, lets its output and dialogs finish before check runs.
			for (Thread thread : Thread.getAllStackTraces().keySet())
				if (thread.getClass().getName().endsWith("StartAppletTheread"))
					thread.join(120000);
		} finally {
			System.setOut(console);
		}
		// Echoes the captured output to the real console once it is restored.
		System.out.print(out);
		check();
		return out.toString();
	}

	@Test
	void downloadsMissingAndChangedFilesAndKeepsTheRest() throws Exception {
		String service = "http://localhost:" + port + "/DownloadFiles";
		// Each page run opens the input source dialog, and Esci ends the run after the download
		// step.
		answer("Scegli la sorgente dell'input", click("Esci"));
		page("DownloadFilesServiceURL", service);
		File app = new File(home, "firmaSempliceWeb");
		for (String name : new String[] { "config.properties", "pkcs11_libraries.txt", "verbale.pdf" })
			assertArrayEquals(Files.readAllBytes(new File(appDir, name).toPath()),
					Files.readAllBytes(new File(app, name).toPath()), name);

		// New content gives a new hash, which the applet logs before it downloads the file again;
		// verbale.pdf keeps its bytes but gets an old timestamp, and that timestamp is still there
		// afterwards, showing the file was not rewritten.
		Files.write(new File(app, "pkcs11_libraries.txt").toPath(), "/cambiato.so\n".getBytes());
		new File(app, "verbale.pdf").setLastModified(1000000L);
		answer("Scegli la sorgente dell'input", click("Esci"));
		String log = page("DownloadFilesServiceURL", service);
		assertTrue(log.contains("hash di pkcs11_libraries.txt errata, lo riscarico"), log);
		assertArrayEquals(Files.readAllBytes(new File(appDir, "pkcs11_libraries.txt").toPath()),
				Files.readAllBytes(new File(app, "pkcs11_libraries.txt").toPath()));
		assertEquals(1000000L, new File(app, "verbale.pdf").lastModified());
		// The applet also writes its log file into the home folder.
		assertTrue(new File(app, "firmaSempliceWeb.log").length() > 0);
	}

	@Test
	void signsABinaryInputAndHandsTheResultToThePage() throws Exception {
		byte[] content = "Domanda di iscrizione".getBytes("UTF-8");
		answer("Inserisci il PIN della smart card", type(PIN, "OK"));
		answer("Il documento firmato \u221a\u00ae: temp_inputFile.___.p7m", click("No"));
		answer("Memorizzare il file sul sever ?", click("Yes"));
		// Binary input arrives as Base64 in InputFile; the signed result goes back to the page
		// field risultato, and the form modulo is then given its action and submitted.
		String log = page("DownloadFilesServiceURL", "http://localhost:" + port + "/DownloadFiles", "InputType", "binary",
				"InputFile", Base64.getEncoder().encodeToString(content), "CodFisc", "RSSMRA80A01H501U",
				"JSFunctionToRunAfterInitialization", "paginaPronta()", "InputIDToStoreResult", "risultato",
				"FormIDToSubmit", "modulo", "SubmitActionToPerform", "/invia");
		assertTrue(log.contains("eval: paginaPronta()"), log);
		// Captures the Base64 between the quotes of the assignment; the class [^'] stops at the
		// closing quote, which Base64 never contains.
		Matcher result = Pattern.compile("eval: document.getElementById\\('risultato'\\).value='([^']*)';").matcher(log);
		assertTrue(result.find(), log);
		CMSSignedData signedData = new CMSSignedData(Base64.getDecoder().decode(result.group(1)));
		// The CMS must carry the original bytes as its content and hold one timestamped signature
		// by the expected signer.
		assertArrayEquals(content, (byte[]) signedData.getSignedContent().getContent());
		assertEquals("MARIO ROSSI", commonName(verify(signedData, true).get(0)));
		// The action assignment must come straight before the submit, on consecutive output lines.
		assertTrue(log.contains("eval: document.getElementById('modulo').action='/invia';\n"
				+ "[pagina di panel0] eval: document.getElementById('modulo').submit();"), log);
		assertTrue(log.contains("URL del file sul server: http://localhost:" + port + "/stored/"), log);
	}

	@Test
	void signsAFolderAndSendsEachFileToTheServer() throws Exception {
		pdf("pagina/uno.pdf", "Uno");
		file("pagina/due.txt", "Due");
		answer("Inserisci il PIN della smart card", type(PIN, "OK"));
		answer("Operazione completata", click("OK"));
		page("DownloadFilesServiceURL", "http://localhost:" + port + "/DownloadFiles", "InputFile",
				new File(work, "pagina").getPath(), "OutputFileType", "pdf", "CodFisc", "RSSMRA80A01H501U");
		// seen.get(1) is the second dialog, the summary shown after the PIN prompt, which lists
		// each file with its server URL.
		for (String name : new String[] { "uno.pdf", "due.txt" })
			assertTrue(seen.get(1).contains("File: \"" + name + "\": File firmato correttamente, e inviato al server"
					+ " all'indirizzo: http://localhost:" + port + "/stored/"), seen.get(1));
	}

	@Test
	void withoutDownloadFilesServiceURLItSaysSo() throws Exception {
		// With no parameters, this is the only dialog expected; check fails the test if any other
		// appears.
		answer("Manca il parametro \"DownloadFilesServiceURL\"", click("OK"));
		page();
	}
}
