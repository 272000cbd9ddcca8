/*
 * Converts documents to PDF and signs them, either as a browser applet or as a desktop program. In
 * applet mode, init reads the page parameters, prepares folders under the user home and turns the
 * parameters into a command-line style argument list. It then starts StartAppletTheread, which
 * first syncs the support files from the download service by comparing SHA hashes and then calls
 * main. main loads config.properties, resolves the service URLs and (standalone only) checks for a
 * newer client. It then parses the arguments, lets the user pick an input when none was given, and
 * converts or signs either one file or every accepted file in a folder. Static fields carry state
 * between init, the thread, main and paint, and temp files gathered in
 * UtilityFunctions.filesToDelete are removed at the end unless signing was handed to the internal
 * viewer.
 */
package obvofen;

import iaik.pkcs.pkcs11.Token;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Scanner;
import java.util.StringTokenizer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import obvofen.exceptions.UserAbortException;
import obvofen.forms.FormSelezioneFirmaModello;
import obvofen.forms.FormSelezioneModello;
import obvofen.tools.HttpMultiParamRequestCreator;
import obvofen.utils.Base64Coder;
import obvofen.utils.ConfigurationParams;
import obvofen.utils.MyProgressBar;
import obvofen.utils.PdfConvertClient;
import obvofen.utils.UtilityFunctions;

/**
 * Wrapper principale per i tool di conversione e firma
 * 
 */
public class ConverterAndSignerMain extends JApplet {

	/**
	 * Compared as a float with the version the update service reports in main; a strictly larger
	 * server value triggers the update prompt, and the check runs only in standalone mode.
	 */
	public static final float VERSION = 1.1f;
	/**
	 * Set by init from the applet parameter and used by downloadRequiredFiles for every request;
	 * in applet mode main also derives WebServiceURL from it, and the hostname verifier in
	 * trustAllHostNameAndCertificate reads the expected host from it.
	 */
	private static String DownloadFilesServiceURL;
	/**
	 * Shared configuration: init creates it with isAnApplet true, and main builds a non-applet
	 * instance only while it is still null, so a main call coming from the applet thread keeps
	 * applet mode and the paths set by init.
	 */
	private static ConfigurationParams configurationParams = null;
	/**
	 * Set true by main just before signing with the internal viewer; while true, neither the end
	 * of main nor StartAppletTheread deletes temp files or terminates the progress bar, leaving
	 * both to the signer.
	 */
	private static boolean delegateSignerForTemination = false;
	/**
	 * Single progress bar shared by paint, init, main, PdfConvertClient and Signer; paint draws
	 * nothing while it is null.
	 */
	private static MyProgressBar progressBar;
	/**
	 * Holds the CodFisc applet parameter (empty turned into null) and is passed to
	 * Signer.initializeSmartCard; main never assigns it, so in standalone mode it stays null.
	 */
	private static String codFisc = null;
	private static Logger logger = LoggerFactory
			.getLogger(ConverterAndSignerMain.class);

	/**
	 * Draws the progress bar inside the applet area: clears it, fills a bar proportional to
	 * current value over maximum in the bar's colour, then writes the title and the percentage as
	 * two centred lines in black.
	 */
	@Override
	public void paint(Graphics g) {
		if (ConverterAndSignerMain.progressBar != null) {
			int progressBarValue = ConverterAndSignerMain.progressBar
					.getCurrentValue();
			String strValue = Integer.toString(progressBarValue) + "%";
			String progressBarTitle = ConverterAndSignerMain.progressBar
					.getTitle();
			g.setColor(ConverterAndSignerMain.progressBar.getColor());
			g.clearRect(0, 0, this.getWidth(), this.getHeight());
			// Multiplying before dividing keeps the integer width from collapsing to zero: value
			// 25, width 400, maximum 100 gives 25*400/100 = 100 pixels, whereas 25/100*400 would
			// give 0.
			g.fillRect(
					0,
					0,
					progressBarValue * this.getWidth()
							/ ConverterAndSignerMain.progressBar.getMaxValue(),
					this.getHeight());
			g.setColor(Color.black);
			g.setFont(new Font("serif", Font.BOLD, 14));
			// The two text lines are centred as one block: with height 100 and font height 16 the
			// title baseline is (100-32)/2+16 = 50 and the percentage baseline below it is 34+32 =
			// 66; each line is centred horizontally by its own measured width.
			g.drawString(progressBarTitle, (this.getWidth() - g.getFontMetrics()
					.stringWidth(progressBarTitle)) / 2, (this.getHeight() - g
					.getFontMetrics().getHeight() * 2)
					/ 2 + g.getFontMetrics().getHeight());
			g.drawString(strValue, (this.getWidth() - g.getFontMetrics()
					.stringWidth(strValue)) / 2, (this.getHeight() - g
					.getFontMetrics().getHeight() * 2)
					/ 2
					+ g.getFontMetrics().getHeight() * 2);
		}
	}

	/**
	 * Applet start-up: normalises each page parameter to a default, prepares the working folders
	 * and hands a command-line style argument array to a background thread. It returns early,
	 * without starting that thread, when DownloadFilesServiceURL is missing, when certificate
	 * setup fails, or when string or binary input cannot be decoded or written.
	 */
	public void init() {
		// Runs first so that every log line written by init and later code goes to the log file
		// under the user home folder.
		this.setLogFile();

		System.out.println("Avvio Applet...");
		logger.info("Avvio Applet...");

		// Boolean.parseBoolean yields false for null or anything but "true" in any case, so a
		// missing parameter keeps the external progress bar window enabled.
		final boolean DisableExternalProgerssBar = Boolean.parseBoolean(this
				.getParameter("DisableExternalProgerssBar"));
		final JApplet applet = this;
		// Static fields belong to the class, not to the applet instance, so values left by an
		// earlier init in the same class loader are cleared here before the parameters are read.
		DownloadFilesServiceURL = null;
		codFisc = null;
		ConverterAndSignerMain.configurationParams = new ConfigurationParams(
				true, this.getAppletContext(), null, null, false, null, null,
				null, null);

		// invokeAndWait builds the bar on the Swing event thread and blocks until it exists, so
		// the rest of init and the start thread can rely on progressBar. With the external bar
		// disabled a bar is still created with false, so paint and main still find one. Any
		// exception is only logged and init goes on.
		try {
			// crea la progress bar
			SwingUtilities.invokeAndWait(new Runnable() {

				@Override
				public void run() {
					if (!DisableExternalProgerssBar) {
						ConverterAndSignerMain.progressBar = new MyProgressBar(
								applet, true);
						ConverterAndSignerMain.progressBar.setVisible(true);
						ConverterAndSignerMain.progressBar
								.setAlwaysOnTop(false);
					} else
						ConverterAndSignerMain.progressBar = new MyProgressBar(
								applet, false);
					ConverterAndSignerMain.progressBar.reset();

				}
			});
		} catch (Exception e) {
			e.printStackTrace(System.out);
			logger.error("{}", e);
		}

		String JSFunctionToRunAfterInitialization = this
				.getParameter("JSFunctionToRunAfterInitialization");
		// An empty parameter is treated the same as an absent one; the same normalisation is
		// applied below to InputFile, InputIDToStoreResult, FormIDToSubmit, SubmitActionToPerform
		// and CodFisc.
		if ((JSFunctionToRunAfterInitialization != null)
				&& (JSFunctionToRunAfterInitialization.equals("")))
			JSFunctionToRunAfterInitialization = null;

		System.out
				.println("JSFunctionToRunAfterInitialization (Funzione da eseguire dopo l'inizializzazione): "
						+ JSFunctionToRunAfterInitialization);
		logger.debug("JSFunctionToRunAfterInitialization (Funzione da eseguire dopo l'inizializzazione): "
				+ JSFunctionToRunAfterInitialization);

		// esegue le funzioni javascript passate
		if (JSFunctionToRunAfterInitialization != null) {
			// The script is evaluated in the window of the first applet listed by the applet
			// context; a JSException is logged and init continues with the normal start-up.
			try {
				JSObject win = JSObject
						.getWindow(ConverterAndSignerMain.configurationParams.appletContext
								.getApplets().nextElement());

				System.out.println("sto per eseguire: "
						+ JSFunctionToRunAfterInitialization);
				logger.debug("sto per eseguire: "
						+ JSFunctionToRunAfterInitialization);

				win.eval(JSFunctionToRunAfterInitialization);

				System.out.println("fatto!");
				logger.debug("fatto!");

			} catch (JSException jSException) {
				System.err.println("Errore nell'esecuzione del JS");
				logger.error("{}", jSException);
				jSException.printStackTrace(System.out);
			}
		}
		// imposta di default i percorsi del software
		ConverterAndSignerMain.configurationParams.appPath = System
				.getProperty("user.home") + "/firmaSempliceWeb";
		ConverterAndSignerMain.configurationParams.tempPath = ConverterAndSignerMain.configurationParams.appPath
				+ "/temp_received";
		ConverterAndSignerMain.configurationParams.proxySettingsFile = ConverterAndSignerMain.configurationParams.appPath
				+ "/proxy_settings.properties";

		// Emptying temp_received at each start removes leftovers of earlier runs; it must come
		// before the binary input below is written into the same folder, or that file would be
		// deleted.
		UtilityFunctions.deleteAllFilesInDirectory(new File(
				ConverterAndSignerMain.configurationParams.tempPath));

		// File.mkdir creates a single level, so appPath is created before tempPath, which lies
		// inside it.
		File dir = new File(ConverterAndSignerMain.configurationParams.appPath);
		if (!dir.exists())
			dir.mkdir();

		File temp_dir = new File(
				ConverterAndSignerMain.configurationParams.tempPath);
		if (!temp_dir.exists())
			temp_dir.mkdir();

		// Only the value "converti" changes behaviour later; every other value, including the
		// default "normale", leads to signing.
		String AppletMode = this.getParameter("AppletMode");
		if ((AppletMode == null) || (AppletMode.equals("")))
			AppletMode = "normale";

		ConverterAndSignerMain.DownloadFilesServiceURL = this
				.getParameter("DownloadFilesServiceURL");
		// Without this URL neither the support files can be synced nor WebServiceURL derived in
		// main, so init shows an error, closes the progress bar if present and stops.
		if (ConverterAndSignerMain.DownloadFilesServiceURL == null) {
			JOptionPane
					.showMessageDialog(
							null,
							"Manca il parametro \"DownloadFilesServiceURL\". Impossibile continuare",
							"Errore Parametri", JOptionPane.ERROR_MESSAGE);

			if (ConverterAndSignerMain.progressBar != null)
				ConverterAndSignerMain.progressBar.terminate();

			return;
		}

		String InputFile = this.getParameter("InputFile");
		if ((InputFile != null) && (InputFile.equals("")))
			InputFile = null;

		String OutputFileType = this.getParameter("OutputFileType");
		// Any value other than pdf or p7m (ignoring case), including a missing one, becomes p7m,
		// so p7m is the default output.
		if ((OutputFileType == null)
				|| (OutputFileType.equals(""))
				|| (!(OutputFileType.equalsIgnoreCase("pdf") || OutputFileType
						.equalsIgnoreCase("p7m"))))
			OutputFileType = "p7m";

		String InputIDToStoreResult = this.getParameter("InputIDToStoreResult");
		if ((InputIDToStoreResult != null)
				&& (InputIDToStoreResult.equals("")))
			InputIDToStoreResult = null;

		String FormIDToSubmit = this.getParameter("FormIDToSubmit");
		if ((FormIDToSubmit != null) && (FormIDToSubmit.equals("")))
			FormIDToSubmit = null;

		String SubmitActionToPerform = this
				.getParameter("SubmitActionToPerform");
		if ((SubmitActionToPerform != null)
				&& (SubmitActionToPerform.equals("")))
			SubmitActionToPerform = null;

		String InputType = this.getParameter("InputType");
		// A missing or unknown value becomes "path"; an empty string is kept as "" and then
		// matches neither "string" nor "binary" below, so it is handled like a path as well.
		if ((InputType == null)
				|| !(InputType.equalsIgnoreCase("binary")
						|| InputType.equalsIgnoreCase("string") || InputType
						.equalsIgnoreCase("")))
			InputType = "path";

		String CodFisc = this.getParameter("CodFisc");
		if ((CodFisc != null) && (CodFisc.equals("")))
			CodFisc = null;

		boolean TestFirma = false;
		boolean TrustAllCertificate = false;

		// A missing parameter or any value other than "true" leaves the flag false; the catch
		// keeps the same default.
		try {
			TrustAllCertificate = Boolean.parseBoolean(this
					.getParameter("TrustAllCertificate"));
		} catch (Exception e) {
			TrustAllCertificate = false;
		}

		try {
			TestFirma = Boolean.parseBoolean(this.getParameter("TestFirma"));
		} catch (Exception e) {
			TestFirma = false;
		}

		System.out
				.println("parametri:\nAppletMode: " + AppletMode
						+ "\nDisableExternalProgerssBar: "
						+ DisableExternalProgerssBar
						+ "\nTrustAllCertificate: " + TrustAllCertificate
						+ "\nTestFirma: " + TestFirma
						+ "\nDownloadFilesServiceURL: "
						+ ConverterAndSignerMain.DownloadFilesServiceURL
						+ "\nInputType: " + InputType + "\nOutputFileType: "
						+ OutputFileType + "\nCodFisc: " + CodFisc
						+ "\nInputIDToStoreResult: " + InputIDToStoreResult
						+ "\nFormIDToSubmit: " + FormIDToSubmit
						+ "\nSubmitActionToPerform: " + SubmitActionToPerform
						+ "\nInputFile: " + InputFile);
		logger.info("parametri:\nAppletMode: " + AppletMode
				+ "\nDisableExternalProgerssBar: "
				+ DisableExternalProgerssBar + "\nTrustAllCertificate: "
				+ TrustAllCertificate + "\nTestFirma: " + TestFirma
				+ "\nDownloadFilesServiceURL: "
				+ ConverterAndSignerMain.DownloadFilesServiceURL
				+ "\nInputType: " + InputType + "\nOutputFileType: "
				+ OutputFileType + "\nCodFisc: " + CodFisc
				+ "\nInputIDToStoreResult: " + InputIDToStoreResult
				+ "\nFormIDToSubmit: " + FormIDToSubmit
				+ "\nSubmitActionToPerform: " + SubmitActionToPerform
				+ "\nInputFile: " + InputFile);

		// Installs the permissive HTTPS defaults before any request is made, in particular before
		// downloadRequiredFiles runs in the start thread; if installing them throws, init shows an
		// error and stops.
		if (TrustAllCertificate) {
			// accetta i certificati self signed
			try {
				this.trustAllHostNameAndCertificate();
			} catch (Exception ex) {
				ex.printStackTrace(System.out);
				JOptionPane.showMessageDialog(null,
						"Errore di inizializzazione del programma",
						"Errore inizializzazione certificati",
						JOptionPane.ERROR_MESSAGE);
				logger.error("Errore inizializzazione certificati {}", ex);
				return;
			}
		}

		// Kept in a static field because main, running later on the start thread, reads it when it
		// initialises the smart card.
		ConverterAndSignerMain.codFisc = CodFisc;


		//crea la lista dei parametri di start
		// del programma
		configurationParams.inputIDToStoreResult = InputIDToStoreResult;
		configurationParams.submitActionToPerform = SubmitActionToPerform;
		configurationParams.formIDToSubmit = FormIDToSubmit;
		// The list mirrors the command line main accepts. Example: AppletMode normale, TestFirma
		// true, OutputFileType p7m, InputType path and InputFile a.doc give [-testfirma,
		// -outputtype, p7m, a.doc], and main later strips the -outputtype pair, leaving
		// [-testfirma, a.doc].
		ArrayList<String> paramsList = new ArrayList<String>();
		// In converti mode the test and output-type options are not passed at all; for pdf output
		// no option is added because main defaults to PDF.
		if (AppletMode.equals("converti"))
			paramsList.add("-convertiebasta");
		else {
			if (TestFirma)
				paramsList.add("-testfirma");

			if (OutputFileType.equalsIgnoreCase("p7m")) {
				paramsList.add("-outputtype");
				paramsList.add("p7m");
			}
		}
		// gestione dell'input file
		if (InputType.equalsIgnoreCase("string")) {
			paramsList.add("-stringinput");
			try {
				InputFile = URLDecoder.decode(InputFile, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				ex.printStackTrace(System.out);
				JOptionPane
						.showMessageDialog(
								null,
								"Errore nella decodifica della stringa passata come input",
								"Errore decodifica", JOptionPane.ERROR_MESSAGE);
				logger.error(
						"Errore nella decodifica della stringa passata come input {}",
						ex);
				return;
			}

		} else if (InputType.equalsIgnoreCase("binary")) {

			// Binary input arrives as Base64 text: it is decoded into
			// temp_received/temp_inputFile.___, whose absolute path replaces InputFile so main
			// sees a normal local path, and the file is registered for deletion; tempInputFile
			// marks this in the shared configuration.
			ConverterAndSignerMain.configurationParams.tempInputFile = true;
			FileOutputStream tempCreatedInputFileOutputStream = null;
			try {
				File tempCreatedInputFile = new File(
						ConverterAndSignerMain.configurationParams.tempPath
								+ "/temp_inputFile.___");
				tempCreatedInputFileOutputStream = new FileOutputStream(
						tempCreatedInputFile);
				tempCreatedInputFileOutputStream.write(Base64Coder
						.decodeLines(InputFile));
				InputFile = tempCreatedInputFile.getAbsolutePath();
				UtilityFunctions.filesToDelete.add(tempCreatedInputFile);
			} catch (IOException ex) {
				ex.printStackTrace(System.out);
				JOptionPane.showMessageDialog(null,
						"Errore nella creazione del file di input",
						"Errore creazione file", JOptionPane.ERROR_MESSAGE);
				logger.error("Errore nella creazione del file di input {}", ex);
				return;
			} finally {
				// The stream is closed on every path, including after a write error, so the temp
				// file is not left open.
				try {
					tempCreatedInputFileOutputStream.close();
				} catch (IOException ex) {
					ex.printStackTrace(System.out);
					logger.error("{}", ex);
				}
			}
		}
		// With no input argument, main asks the user to choose a file, a folder or a URL.
		if (InputFile != null)
			paramsList.add(InputFile);

		// toArray fills the pre-sized array, so paramsArray holds the arguments in the order they
		// were added.
		String[] paramsArray = new String[paramsList.size()];
		paramsArray = paramsList.toArray(paramsArray);

		// Downloading, dialogs and signing run on their own thread so that init returns to the
		// browser without waiting for them.
		Thread startAppletTheread = new StartAppletTheread(paramsArray);
		startAppletTheread.start();

	}

	/**
	 * Background thread that syncs the required files and then runs main with the prepared
	 * arguments; whether main finishes or throws, it then deletes temp files and closes the
	 * progress bar unless signing was delegated to the internal viewer.
	 */
	private class StartAppletTheread extends Thread {
		
		private String[] paramsArray;

		public StartAppletTheread(String[] paramsArray) {
			this.paramsArray = paramsArray;
		}

		@Override
		public void run() {
			try {
				System.out.println("StartAppletTheread()...");
				logger.debug("StartAppletTheread()...");
				// main runs only when every file in the server list is present with a matching
				// hash or was downloaded successfully; otherwise the user is told to retry later.
				if (downloadRequiredFiles()) {
					System.out.println("Finito downloadRequiredFiles()...\n"
							+ "Chiamo il Main()...");
					logger.info("Finito downloadRequiredFiles()...\n"
							+ "Chiamo il Main()...");
					ConverterAndSignerMain.main(paramsArray);
				} else {
					JOptionPane
							.showMessageDialog(
									null,
									"Ci sono problemi nello scaricamento dei file da server, riprova pi\u221a\u03c0 tardi",
									"Errore Server", JOptionPane.ERROR_MESSAGE);
					logger.warn("Ci sono problemi nello scaricamento dei file da server, riprova pi\u221a\u03c0 tardi");
				}
			} catch (Exception ex) {
				System.err.println("Eccezione in StartAppletTheread()!");
				ex.printStackTrace(System.out);
				logger.error("Eccezione in StartAppletTheread()! {}", ex);

			}
			// The flag is read after main has returned, so it reflects the choice made in the last
			// signing step.
			if (!ConverterAndSignerMain.delegateSignerForTemination) {
				UtilityFunctions.deleteTempFiles();
				if (ConverterAndSignerMain.progressBar != null)
					ConverterAndSignerMain.progressBar.terminate();
			}
		}
	}

	/**
	 * Called when the browser unloads the applet; it ends through terminateApplication with code
	 * 1, and any exception is only logged.
	 */
	public void destroy() {
		try {
			System.out.println("destroy");
			logger.debug("destroy");
			UtilityFunctions.terminateApplication(1);
		} catch (Exception exception) {
			System.out.println("eccezione in destroy!");
			logger.debug("eccezione in destroy! {}", exception);
			exception.printStackTrace(System.out);
		}
	}

	/**
	 * Only logs the call; no work is stopped here.
	 */
	public void stop() {
		try {
			System.out.println("stop");
			logger.debug("stop");
		} catch (Exception exception) {
			System.out.println("Eccezione in stop!");
			logger.debug("Eccezione in stop! {}", exception);
			exception.printStackTrace(System.out);
		}
	}

	/**
	 * Two-phase sync of the files under appPath. A request with a FileList parameter returns lines
	 * of name and Base64 hash; files that are missing or whose SHA digest differs are queued, and
	 * each queued file is then fetched with a FileToSend request and written into appPath. Returns
	 * true only if every step succeeds; any failure shows a dialog and returns false.
	 */
	private boolean downloadRequiredFiles() {
		System.out.println("Chiedo la lista dei file da scaricare al server...");
		logger.info("Chiedo la lista dei file da scaricare al server...");
		// Requests are built with a 20000 timeout and the proxy settings file from the
		// configuration.
		HttpMultiParamRequestCreator httpRequest = new HttpMultiParamRequestCreator(
				ConverterAndSignerMain.DownloadFilesServiceURL, 20000);
		// autoimposta la connessione al proxy
		httpRequest
				.enableAutomaticProxyConnection(ConverterAndSignerMain.configurationParams.proxySettingsFile);

		// chiede l'elenco dei file da scaricare
		try {
			// The parameter carries an empty value; its presence alone selects the file list.
			httpRequest.addStringParam("FileList", "");
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace(System.out);
			JOptionPane.showMessageDialog(null,
					"Errore nella costruzione della richesta per il file : "
							+ ConverterAndSignerMain.DownloadFilesServiceURL,
					"Errore connessione", JOptionPane.ERROR_MESSAGE);
			logger.error(
					"Errore nella costruzione della richesta per il file : {} {}",
					ConverterAndSignerMain.DownloadFilesServiceURL, ex);
			return false;
		}
		HttpResponse response = httpRequest.executeRequest();
		// A null response is handled as a failed connection.
		if (response == null) {
			JOptionPane.showMessageDialog(null,
					"Impossibile connettersi al server all'indirizzo: \""
							+ ConverterAndSignerMain.DownloadFilesServiceURL
							+ "\"", "Errore richiesta",
					JOptionPane.ERROR_MESSAGE);
			logger.error(
					"Impossibile connettersi al server all'indirizzo: \"{}\"",
					ConverterAndSignerMain.DownloadFilesServiceURL);
			return false;
		}

		HttpEntity resEntity = response.getEntity();
		System.out.println(response.getStatusLine());
		logger.info(response.getStatusLine().toString());
		// Any status other than 200 aborts the sync and shows the status line to the user.
		if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
			JOptionPane.showMessageDialog(null,
					"Il server all'indirizzo: \""
							+ ConverterAndSignerMain.DownloadFilesServiceURL
							+ "\" ha restituito il seguente errore: \""
							+ response.getStatusLine() + "\"",
					"Errore connessione", JOptionPane.ERROR_MESSAGE);
			logger.error(
					"Il server ha all'indirizzo: \"{}\" ha restituito il seguente errore: \"{}\"",
					ConverterAndSignerMain.DownloadFilesServiceURL,
					response.getStatusLine());
			return false;
		}

		InputStream recivedis = null;
		try {
			recivedis = resEntity.getContent();
		} catch (IllegalStateException ex) {
			ex.printStackTrace(System.out);
			JOptionPane
					.showMessageDialog(
							null,
							"Errore nella decodifica della lista dei file da scaricare",
							"Errore risposta", JOptionPane.ERROR_MESSAGE);
			logger.error(
					"Errore nella decodifica della lista dei file da scaricare {}",
					ex);
			return false;
		} catch (IOException ex) {
			ex.printStackTrace(System.out);
			JOptionPane
					.showMessageDialog(
							null,
							"Errore nella decodifica della lista dei file da scaricare",
							"Errore risposta", JOptionPane.ERROR_MESSAGE);
			logger.error(
					"Errore nella decodifica della lista dei file da scaricare {}",
					ex);
			return false;
		}
		// Each line is read as name;base64hash. A line with fewer than two tokens makes nextToken
		// throw NoSuchElementException, which is not caught here and reaches the catch in
		// StartAppletTheread.
		Scanner scanner = new Scanner(recivedis);
		ArrayList<String> missingFilesList = new ArrayList<String>();
		while (scanner.hasNextLine()) {
			StringTokenizer tok = new StringTokenizer(scanner.nextLine(), ";");
			File checkedFile = new File(
					ConverterAndSignerMain.configurationParams.appPath + "/"
							+ tok.nextToken());
			// The remote digest is decoded once and compared byte by byte with the digest of the
			// local copy.
			byte[] remoteFilehash = Base64Coder.decode(tok.nextToken());
			// file mancante, lo aggiunge alla lista da scaricare
			if (!checkedFile.exists()) {
				missingFilesList.add(checkedFile.getName());
				System.out.println(checkedFile.getName()
						+ " non trovato, lo scarico");
				logger.info(checkedFile.getName()
						+ " non trovato, lo scarico");
			} else {
				// Local file present: its whole content is read into memory, using its length cast
				// to int as the buffer size, and hashed.
				byte[] hash = null;
				try {
					DataInputStream datais = new DataInputStream(
							new FileInputStream(checkedFile));
					byte[] content = new byte[(int) checkedFile.length()];
					datais.readFully(content);
					// "SHA" selects SHA-1 in the standard providers, so the server list must carry
					// SHA-1 digests for files to be seen as up to date.
					hash = MessageDigest.getInstance("SHA").digest(content);
				} catch (Exception ex) {
					ex.printStackTrace(System.out);
					JOptionPane.showMessageDialog(null,
							"Errore nel calcolo dell'hash dei file da scaricare",
							"Errore risposta", JOptionPane.ERROR_MESSAGE);
					logger.error(
							"Errore nel calcolo dell'hash dei file da scaricare {}",
							ex);
					return false;
				}
				// Arrays.equals compares length and every byte, so any difference, including a
				// missing or shorter remote value, queues the file for download.
				if (!Arrays.equals(remoteFilehash, hash)) {
					System.out.println("hash di " + checkedFile.getName()
							+ " errata, lo riscarico");
					logger.info("hash di " + checkedFile.getName()
							+ " errata, lo riscarico");
					missingFilesList.add(checkedFile.getName());
				} else {
					System.out.println(checkedFile.getName()
							+ " trovato e corretto, non lo scarico");
					logger.info(checkedFile.getName()
							+ " trovato e corretto, non lo scarico");
				}
			}
		}
		// The list stream and its connection are closed before the per-file requests, each of
		// which gets a new request object.
		try {
			recivedis.close();
			httpRequest.shutDownConnection();
		} catch (IOException ex) {
			ex.printStackTrace(System.out);
			JOptionPane
					.showMessageDialog(
							null,
							"Errore nella decodifica della lista dei file da scaricare",
							"Errore risposta", JOptionPane.ERROR_MESSAGE);
			logger.error(
					"Errore nella decodifica della lista dei file da scaricare {}",
					ex);
			return false;
		}

		// scarica i file
		for (int i = 0; i < missingFilesList.size(); i++) {
			System.out.println("Collegamento al server...");
			logger.info("Collegamento al server...");
			// Each queued name comes from File.getName, and the download is written to
			// appPath/name, overwriting any outdated copy.
			String recivedFilePath = ConverterAndSignerMain.configurationParams.appPath
					+ "/" + missingFilesList.get(i);
			System.out.println("Richiedo al server il file: "
					+ missingFilesList.get(i));
			logger.info("Richiedo al server il file: "
					+ missingFilesList.get(i));

			// A fresh request per file, again with the 20000 timeout and automatic proxy settings.
			httpRequest = new HttpMultiParamRequestCreator(
					ConverterAndSignerMain.DownloadFilesServiceURL, 20000);
			// autoimposta la connessione al proxy
			httpRequest
					.enableAutomaticProxyConnection(ConverterAndSignerMain.configurationParams.proxySettingsFile);

			try {
				httpRequest.addStringParam("FileToSend",
						missingFilesList.get(i));
			} catch (UnsupportedEncodingException ex) {
				JOptionPane.showMessageDialog(null,
						"Errore nella costruzione della richesta per il file : "
								+ ConverterAndSignerMain.DownloadFilesServiceURL,
						"Errore connessione", JOptionPane.ERROR_MESSAGE);
				logger.error(
						"Errore nella costruzione della richesta per il file : {} {}",
						ConverterAndSignerMain.DownloadFilesServiceURL, ex);
				return false;
			}
			try {
				// Unlike the list request, an exception here is caught and reported as a
				// connection failure.
				response = httpRequest.executeRequest();
			} catch (Exception ex) {
				ex.printStackTrace(System.out);
				JOptionPane.showMessageDialog(null,
						"Impossibile connettersi al server all'indirizzo: \""
								+ ConverterAndSignerMain.DownloadFilesServiceURL
								+ "\"", "Errore richiesta",
						JOptionPane.ERROR_MESSAGE);
				logger.error(
						"Impossibile connettersi al server all'indirizzo: \"{}\" {}",
						ConverterAndSignerMain.DownloadFilesServiceURL, ex);
				return false;
			}
			resEntity = response.getEntity();
			System.out.println(response.getStatusLine());
			logger.info(response.getStatusLine().toString());
			if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
				JOptionPane
						.showMessageDialog(
								null,
								"Il server ha all'indirizzo: \""
										+ ConverterAndSignerMain.DownloadFilesServiceURL
										+ "\" ha restituito il seguente errore: \""
										+ response.getStatusLine() + "\"",
								"Errore connessione",
								JOptionPane.ERROR_MESSAGE);
				logger.error(
						"Il server ha all'indirizzo: \"{}\" ha restituito il seguente errore: \"{}\"",
						ConverterAndSignerMain.DownloadFilesServiceURL,
						response.getStatusLine());
				return false;
			}
			recivedis = null;
			try {
				try {
					recivedis = resEntity.getContent();
				} catch (IllegalStateException ex) {
					ex.printStackTrace(System.out);
					JOptionPane.showMessageDialog(null,
							"Errore nella decodifica del file \""
									+ missingFilesList.get(i) + "\"",
							"Errore risposta", JOptionPane.ERROR_MESSAGE);
					logger.error("Errore nella decodifica del file \"{}\" {}",
							missingFilesList.get(i), ex);
					return false;
				}

				// The body is copied in 1024-byte chunks until read returns -1; the output stream
				// and connection are closed only after the copy completes.
				FileOutputStream recivedFileStream = new FileOutputStream(
						recivedFilePath);
				byte[] readData = new byte[1024];
				int readBytes = recivedis.read(readData);
				while (readBytes != -1) {
					recivedFileStream.write(readData, 0, readBytes);
					readBytes = recivedis.read(readData);
				}
				recivedFileStream.close();
				recivedis.close();
				httpRequest.shutDownConnection();
			} catch (IOException ex) {
				ex.printStackTrace(System.out);
				JOptionPane.showMessageDialog(null,
						"Errore nella decodifica del file \""
								+ missingFilesList.get(i) + "\"",
						"Errore risposta", JOptionPane.ERROR_MESSAGE);
				logger.error("Errore nella decodifica del file \"{}\" {}",
						missingFilesList.get(i), ex);
				return false;
			}
		}
		return true;
	}

	/**
	 * Shared entry point for the desktop program and the applet thread. It loads config.properties
	 * and service URLs, checks for updates (standalone only), parses arguments, lets the user
	 * choose an input and reads the signing options. It then converts or signs one file or every
	 * accepted file in a folder. On errors the applet path returns, while the standalone path
	 * calls terminateApplication.
	 */
	public static void main(String[] args) {
		File inputFile = null;
		URL inputUrl = null;
		String inputString = null;
		Signer.SignedOutputFormat outputFileType = null;
		boolean localInputFile = true;
		boolean testFirma = false;
		boolean inputFileIsString = false;
		boolean selectedFile = false;
		String mode = "normale";
		String signPosition;
		Properties config;
		FileInputStream configInputStream;
		String WebServiceURL = null;
		String TimeStampServer = null;
		String PdfConvertServiceName = null;
		String GetPropertiesServiceName = null;
		String GetModelsServiceName = null;
		String GetClientLastVersionServiceName = null;
		String ReceiveSignedFileServiceName = null;
		String CheckCertificateValidityStatusServiceName = null;
		String VerifySignaturesServiceName = null;

		boolean TrustAllCertificate = false;
		boolean TryProxyOnConnectionFailure = true;
		boolean EnableNotTrustedCertificateSign = true;

		boolean SelectInputSource = true;
		boolean UseClassicSignAppearance = false;
		boolean UseAcro6Layers = true;
		boolean UseInternalViewer = false;

		// When called from StartAppletTheread the configuration already exists with isAnApplet
		// true; a direct desktop launch finds null and creates a non-applet configuration.
		if (ConverterAndSignerMain.configurationParams == null)
			ConverterAndSignerMain.configurationParams = new ConfigurationParams(
					false, null, null, null, false, null, null, null, null);
		// crea la progress bar se non si trova in modalità applet
		if (!ConverterAndSignerMain.configurationParams.isAnApplet) {
			// The desktop program owns its own progress bar window; in applet mode init has
			// already created one.
			ConverterAndSignerMain.progressBar = new MyProgressBar();
			ConverterAndSignerMain.progressBar.setVisible(true);
			ConverterAndSignerMain.progressBar.reset();
			ConverterAndSignerMain.progressBar.setAlwaysOnTop(false);
		}

		// Reset at every run so a value left by an earlier run does not skip the final cleanup.
		ConverterAndSignerMain.delegateSignerForTemination = false;

		// Groups accepted extensions by category; p7m is included only when the output is P7M. The
		// same filter feeds the file chooser and the folder listing in batch mode.
		class CustomFilenameFilter implements FilenameFilter {

			private Map<String, String[]> extMap;

			/**
			 * Each group is stored under a fixed key, and getFileExt reads those same keys back
			 * when building the chooser filters.
			 */
			public CustomFilenameFilter(Signer.SignedOutputFormat outputType) {
				super();
				this.extMap = new HashMap<String, String[]>();
				this.extMap.put("pdf", new String[] { "pdf" });
				if (outputType == Signer.SignedOutputFormat.P7M)
					this.extMap.put("p7m", new String[] { "p7m" });

				this.extMap.put("office", new String[] { "doc", "xls", "ppt",
						"docx", "xlsx", "pptx", "odt", "ods", "odp", "odg" });
				this.extMap.put("immagini", new String[] { "bmp", "gif", "png",
						"jpg", "jpeg" });
				this.extMap.put("testo", new String[] { "txt" });
			}

			/**
			 * Returns null for a key that was never added, such as "p7m" when the output is PDF.
			 */
			public String[] getFileExt(String key) {
				return this.extMap.get(key);
			}

			/**
			 * Two passes over the map: one counts all extensions, one copies them. With PDF output
			 * this gives 1+10+5+1 = 17 entries, with P7M 18; their order follows HashMap
			 * iteration, not insertion.
			 */
			public String[] getAllFileExt() {
				int elementNumber = 0;
				Iterator<String[]> elementCollection = this.extMap.values()
						.iterator();
				while (elementCollection.hasNext())
					elementNumber += elementCollection.next().length;
				String[] returnList = new String[elementNumber];

				elementCollection = this.extMap.values().iterator();
				// i is advanced inside the inner loop together with j, so each group is copied
				// right after the previous one without gaps.
				for (int i = 0; elementCollection.hasNext();) {
					String[] element = elementCollection.next();
					for (int j = 0; j < element.length; i++, j++)
						returnList[i] = element[j];
				}

				return returnList;
			}

			/**
			 * Compares the text after the last dot with every accepted extension, ignoring case:
			 * "Report.DOCX" yields "DOCX" and matches "docx". A name without a dot makes
			 * lastIndexOf return -1, so the whole name is compared.
			 */
			@Override
			public boolean accept(File dir, String name) {
				String[] extList = this.getAllFileExt();

				try {
					String inputExt = name.substring(
							name.lastIndexOf(".") + 1, name.length());
					boolean extFound = false;
					for (int i = 0; i < extList.length; i++)
						if (extList[i].equalsIgnoreCase(inputExt)) {
							extFound = true;
							break;
						}
					return extFound;
				} catch (Exception ex) {
					ex.printStackTrace(System.out);
					logger.error("{}", ex);
					return false;
				}
			}
		}

		File temp_dir;

		// in modalità standalone i percorsi dipendono dal classpath
		if (!ConverterAndSignerMain.configurationParams.isAnApplet) {
			// The application folder is the directory of the last classpath entry: the text after
			// the last ';' up to the last file separator. With class path
			// "lib\a.jar;C:\app\firma.jar" and separator '\' this gives "C:\app".
			ConverterAndSignerMain.configurationParams.appPath = System
					.getProperty("java.class.path", ".").substring(
							System.getProperty("java.class.path", ".")
									.lastIndexOf(";") + 1,
							System.getProperty("java.class.path", ".")
									.lastIndexOf(System
											.getProperty("file.separator")));
			// In standalone mode temp files go under the system temp directory instead of the
			// application folder.
			ConverterAndSignerMain.configurationParams.tempPath = System
					.getProperty("java.io.tmpdir") + "/firmaSemplice_temp_recived";
			ConverterAndSignerMain.configurationParams.proxySettingsFile = ConverterAndSignerMain.configurationParams.appPath
					+ "/proxy_settings.properties";
		}

		// The temp folder is created if needed before string input or downloaded model files are
		// written there.
		temp_dir = new File(ConverterAndSignerMain.configurationParams.tempPath);
		

		if (!temp_dir.exists())
			temp_dir.mkdir();

		// imposta, se supportato, l'aspetto del programma
		// secondo il "Sistema"
		try {
			// Set before any dialog of this run is shown so they all use the system look; a
			// failure ends the run.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			JOptionPane
					.showMessageDialog(
							null,
							"Impossibile impostare lo stile di Sistema, sar\u221a\u2020 usato quello classico di Java.");
			logger.error(
					"Impossibile impostare lo stile di Sistema, sar\u221a\u2020 usato quello classico di Java. {}",
					ex);
			if (ConverterAndSignerMain.configurationParams.isAnApplet)
				return;
			UtilityFunctions.terminateApplication(1);
		}

		signPosition = null;
		String signName = null;

		// config.properties is read from appPath; in applet mode that is the user home folder
		// filled by downloadRequiredFiles.
		config = new Properties();
		configInputStream = null;
		try {
			configInputStream = new FileInputStream(
					ConverterAndSignerMain.configurationParams.appPath+ "/config.properties");
			config.load(configInputStream);
		} catch (FileNotFoundException ex) {
			ex.printStackTrace(System.out);
			JOptionPane.showMessageDialog(null,
					"Impossibile trovare il file di configurazione: "
							+ "config.properties", "Errore",
					JOptionPane.ERROR_MESSAGE);
			logger.error("Impossibile trovare il file di configurazione: "
					+ "config.properties {}", ex);
			if (ConverterAndSignerMain.configurationParams.isAnApplet)
				return;
			UtilityFunctions.terminateApplication(1);
		} catch (IOException ex) {
			ex.printStackTrace(System.out);
			JOptionPane.showMessageDialog(null,
					"Errore di lettura del file di configurazione: \""
							+ "config.properties\"", "Errore",
					JOptionPane.ERROR_MESSAGE);
			logger.error("Errore di lettura del file di configurazione: \""
					+ "config.properties\" {}", ex);
			if (ConverterAndSignerMain.configurationParams.isAnApplet)
				return;
			UtilityFunctions.terminateApplication(1);
		}
		if (ConverterAndSignerMain.configurationParams.isAnApplet) {
			WebServiceURL = ConverterAndSignerMain.DownloadFilesServiceURL
					.substring(0, ConverterAndSignerMain.DownloadFilesServiceURL
							.lastIndexOf("/") + 1);
		} else {
			// In standalone mode the base comes from WebServiceURL in the configuration and is
			// validated by the URL constructor; a malformed value ends the run.
			try {
				WebServiceURL = new URL(config.getProperty("WebServiceURL"))
						.toString();
			} catch (MalformedURLException ex) {
				ex.printStackTrace(System.out);
				JOptionPane
						.showMessageDialog(
								null,
								"Errore nella lettura di \"WebServiceURL\" nel file"
										+ " di configurazione: config.properties",
								"Errore", JOptionPane.ERROR_MESSAGE);
				logger.error(
						"Errore nella lettura di \"WebServiceURL\" nel "
								+ "file di configurazione: config.properties {}",
						ex);
				if (ConverterAndSignerMain.configurationParams.isAnApplet)
					return;
				UtilityFunctions.terminateApplication(1);
			}

			if (!ConverterAndSignerMain.configurationParams.isAnApplet) {
				// Boolean options in the configuration must be exactly "true" or "false" ignoring
				// case; anything else is reported as a configuration error. The same check is
				// repeated for each boolean option below.
				if (!(config.getProperty("TrustAllCertificate")
						.equalsIgnoreCase("true") || config.getProperty(
						"TrustAllCertificate").equalsIgnoreCase("false"))) {
					JOptionPane
							.showMessageDialog(
									null,
									"Errore nella lettura di \"TrustAllCertificate\""
											+ " nel file di configurazione: config.properties",
									"Errore", JOptionPane.ERROR_MESSAGE);
					logger.error("Errore nella lettura di \"TrustAllCertificate\" nel file di configurazione: config.properties");
					if (ConverterAndSignerMain.configurationParams.isAnApplet)
						return;
					UtilityFunctions.terminateApplication(1);
				}
				// In standalone mode the permissive HTTPS defaults are installed here, before the
				// update check and other requests.
				TrustAllCertificate = Boolean.parseBoolean(config
						.getProperty("TrustAllCertificate"));
				if (TrustAllCertificate)
					// accetta i certificati self signed
					try {
						ConverterAndSignerMain.trustAllHostNameAndCertificate();
					} catch (Exception ex) {
						ex.printStackTrace(System.out);
						JOptionPane
								.showMessageDialog(
										null,
										"Errore di inizializzazione del programma",
										"Errore inizializzazione certificati",
										JOptionPane.ERROR_MESSAGE);
						logger.error(
								"Errore di inizializzazione del programma {}",
								ex);
						if (ConverterAndSignerMain.configurationParams.isAnApplet)
							return;
						UtilityFunctions.terminateApplication(1);
					}
			}
		}
		if (!ConverterAndSignerMain.configurationParams.isAnApplet) {

			if (!(config.getProperty("TryProxyOnConnectionFailure")
					.equalsIgnoreCase("true") || config.getProperty(
					"TryProxyOnConnectionFailure").equalsIgnoreCase("false"))) {
				JOptionPane
						.showMessageDialog(
								null,
								"Errore nella lettura di \"TryProxyOnConnectionFailure\""
										+ " nel file di configurazione: config.properties",
								"Errore", JOptionPane.ERROR_MESSAGE);
				logger.error("Errore nella lettura di \"TryProxyOnConnectionFailure\" nel file di configurazione: config.properties");
				if (ConverterAndSignerMain.configurationParams.isAnApplet)
					return;
				UtilityFunctions.terminateApplication(1);
			}
			// When proxy fallback is disabled, the proxy settings file is set to null, and every
			// request built later receives null instead of the file path.
			TryProxyOnConnectionFailure = Boolean.parseBoolean(config
					.getProperty("TryProxyOnConnectionFailure"));
			if (!TryProxyOnConnectionFailure)
				ConverterAndSignerMain.configurationParams.proxySettingsFile = null;
		}
		// The key is read exactly as "PdfConvertSarviceName", so the entry in config.properties
		// must use this spelling.
		PdfConvertServiceName = config.getProperty("PdfConvertSarviceName");
		GetClientLastVersionServiceName = config
				.getProperty("GetClientLastVersionServiceName");
		CheckCertificateValidityStatusServiceName = config
				.getProperty("CheckCertificateValidityStatusServiceName");
		VerifySignaturesServiceName = config
				.getProperty("VerifySignaturesServiceName");

		// Only the applet reads the receive service; an empty value becomes null, and a null name
		// disables every upload of signed files below.
		if (ConverterAndSignerMain.configurationParams.isAnApplet) {
			try {
				ReceiveSignedFileServiceName = config
						.getProperty("ReceiveSignedFileServiceName");
			} catch (NullPointerException e) {
			}
			if ((ReceiveSignedFileServiceName != null)
					&& (ReceiveSignedFileServiceName.equals("")))
				ReceiveSignedFileServiceName = null;
		}

		// Update check, standalone only: the service answers with a version number on the first
		// line and a file name on the second. Any failure, including a non-numeric first line, is
		// logged and the run goes on.
		if (!ConverterAndSignerMain.configurationParams.isAnApplet) {
			System.out.println("Versione attuale: " + ConverterAndSignerMain.VERSION);
			logger.info("Versione attuale: " + ConverterAndSignerMain.VERSION);
			System.out.println("Controllo la versione aggiornata del programma"
					+ " presente sul server...");
			logger.info("Controllo la versione aggiornata del programma"
					+ " presente sul server...");

			try {
				// The update service URL is the service base followed by the name read from the
				// configuration.
				HttpMultiParamRequestCreator httpRequest = new HttpMultiParamRequestCreator(
						WebServiceURL + GetClientLastVersionServiceName, 20000);
				// autoimposta la connessione al proxy
				httpRequest
						.enableAutomaticProxyConnection(ConverterAndSignerMain.configurationParams.proxySettingsFile);
				HttpResponse response = httpRequest.executeRequest();

				// The body is read only for a non-null response with status 200; otherwise a
				// message is logged and the run continues.
				if (!((response == null) || (response.getStatusLine()
						.getStatusCode() != HttpURLConnection.HTTP_OK))) {
					BufferedReader clientVersionServiceBufferedReader = new BufferedReader(
							new InputStreamReader(response.getEntity()
									.getContent()));
					float clientVersionFoundOnServer = Float
							.parseFloat(clientVersionServiceBufferedReader.readLine());

					String programFileName = clientVersionServiceBufferedReader
							.readLine();
					clientVersionServiceBufferedReader.close();

					System.out.println("Versione trovata sul server: "
							+ clientVersionFoundOnServer);
					logger.info("Versione trovata sul server: "
							+ clientVersionFoundOnServer);
					// esiste una nuova versione del programma, chiedi se
					// scaricarla
					if (clientVersionFoundOnServer > ConverterAndSignerMain.VERSION) {
						// Float comparison: with VERSION 1.1 and a server value of "1.2", 1.2 >
						// 1.1 holds and the user is asked whether to download.
						logger.info("Esiste una versione aggiornata"
								+ " del software.\n" + "Versione attuale: "
								+ ConverterAndSignerMain.VERSION + "\nVersione trovata: "
								+ clientVersionFoundOnServer
								+ "\nScaricare la nuova versione ?");
						if (JOptionPane
								.showConfirmDialog(
										null,
										"Esiste una versione aggiornata del software.\n"
												+ "Versione attuale: "
												+ ConverterAndSignerMain.VERSION
												+ "\nVersione trovata: "
												+ clientVersionFoundOnServer
												+ "\nScaricare la nuova versione ?",
										"Aggiornamento Software",
										JOptionPane.YES_NO_OPTION,
										JOptionPane.INFORMATION_MESSAGE) == JOptionPane.YES_OPTION) {
							System.out
									.println("Nome del file da scaricare: "
											+ programFileName);
							logger.info("Nome del file da scaricare: "
									+ programFileName);
							Runtime rt = Runtime.getRuntime();

							try {
								// The new version is opened with the Windows shell "start" command
								// on the service base plus file name; after launching it the run
								// ends with code 0.
								rt.exec(new String[] { "cmd", "/C", "start",
										WebServiceURL + programFileName });
								if (ConverterAndSignerMain.configurationParams.isAnApplet)
									return;
								UtilityFunctions.terminateApplication(0);

							} catch (IOException ex) {
								ex.printStackTrace(System.out);
								JOptionPane
										.showMessageDialog(
												null,
												"Impossibile Aprire il browser predefinito.",
												"Errore apertura browser",
												JOptionPane.ERROR_MESSAGE);
								logger.error(
										"Impossibile Aprire il browser predefinito. {}",
										ex);
							}
						}
					} else {
						System.out
								.println("Non \u221a\u00ae necessario aggiornare il programma.");
						logger.info("Non \u221a\u00ae necessario aggiornare il programma.");
					}
				} else {
					System.out
							.println("Impossibile verificare la presenza di una "
									+ "versione aggiornata del programma, errore nella connessione al server.");
					logger.info("Impossibile verificare la presenza di una "
							+ "versione aggiornata del programma, errore nella connessione al server.");
				}
			} catch (Exception ex) {
				ex.printStackTrace(System.out);
				System.out
						.println("Impossibile verificare la presenza di una "
								+ "versione aggiornata del programma, errore nella connessione al server.");
				logger.error(
						"Impossibile verificare la presenza di una "
								+ "versione aggiornata del programma, errore nella connessione al server. {}",
						ex);
			}

		}
		// -stringinput is removed before positional parsing so that the remaining argument count
		// selects the right case below.
		int paramPos = ConverterAndSignerMain.findParameter("-stringinput", args);
		if (paramPos != -1) {// è stata passata una stringa e non un file come
			// parametro
			inputFileIsString = true;
			ConverterAndSignerMain.configurationParams.tempInputFile = true;
			args = ConverterAndSignerMain.removeParameter(paramPos, args);
		}

		// PDF is the default output when -outputtype is absent.
		outputFileType = Signer.SignedOutputFormat.PDF;

		// il parametro -outputtype imposta il tipo di output
		int paramValue = ConverterAndSignerMain.findParameter("-outputtype",
				args) + 1;

		// findParameter returns -1 when absent, so paramValue is 0 only then. Otherwise the value
		// is upper-cased and must match a SignedOutputFormat constant. Removing index paramValue-1
		// twice drops the flag and then the value that shifted into its place: [-outputtype, p7m,
		// f.pdf] becomes [p7m, f.pdf], then [f.pdf].
		if (paramValue != 0) { // esiste il parametro
			outputFileType = Signer.SignedOutputFormat.valueOf(args[paramValue]
					.toUpperCase());
			args = ConverterAndSignerMain.removeParameter(paramValue - 1, args);
			args = ConverterAndSignerMain.removeParameter(paramValue - 1, args);
		}

		// With 0 arguments the input is chosen later; with 1 it is a flag or the input; with 2 it
		// is a flag and the input in either order; more than 2 is an error. A non-string input is
		// used as a local file when it exists, otherwise it is parsed as a URL, and if neither
		// works the usage text is printed.
		if (args.length == 0)
			selectedFile = false;
		else if (args.length == 1)
			if (args[0].equalsIgnoreCase("-convertiebasta")) {
				selectedFile = false;
				mode = "converti";
			} else if (args[0].equalsIgnoreCase("-testfirma")) {
				selectedFile = false;
				testFirma = true;
			} else if (inputFileIsString) {
				inputFile = null;
				inputString = args[0];
				selectedFile = true;
			} else {
				// The local file check comes first, so an existing path wins over reading the same
				// text as a URL.
				inputFile = new File(args[0]);
				if (!inputFile.exists())
					try {
						inputUrl = new URL(args[0]);
						localInputFile = false;
						selectedFile = true;
					} catch (MalformedURLException ex) {
						System.out.println("Errore parametri, file/URL \""
								+ args[0] + "\" non trovato");
						logger.error(
								"Errore parametri, file/URL \"{}\" non trovato {}",
								args[0], ex);
						ConverterAndSignerMain.usage(System.out);
						if (ConverterAndSignerMain.configurationParams.isAnApplet)
							return;
						UtilityFunctions.terminateApplication(1);
					}
				else
					selectedFile = true;
			}
		else if (args.length == 2) {
			// Two arguments: -convertiebasta or -testfirma may sit in either position, and the
			// other argument is resolved as the input in the same way as the single-argument case.
			if (args[0].equalsIgnoreCase("-convertiebasta")) {
				mode = "converti";
				if (inputFileIsString) {
					inputFile = null;
					inputString = args[1];
					selectedFile = true;
				} else {
					inputFile = new File(args[1]);
					if (!inputFile.exists())
						try {
							inputUrl = new URL(args[1]);
							localInputFile = false;
							selectedFile = true;
						} catch (MalformedURLException ex) {
							System.out.println("Errore parametri, file/URL \""
									+ args[1] + "\" non trovato");
							logger.error(
									"Errore parametri, file/URL \"{}\" non trovato {}",
									args[1], ex);
							ConverterAndSignerMain.usage(System.out);
							if (ConverterAndSignerMain.configurationParams.isAnApplet)
								return;
							UtilityFunctions.terminateApplication(1);
						}
					else
						selectedFile = true;
				}
			} else if (args[1].equalsIgnoreCase("-convertiebasta")) {
				inputFile = new File(args[0]);
				mode = "converti";
				if (inputFileIsString) {
					inputFile = null;
					inputString = args[0];
					selectedFile = true;
				} else if (!inputFile.exists())
					try {
						inputUrl = new URL(args[0]);
						localInputFile = false;
						selectedFile = true;
					} catch (MalformedURLException ex) {
						System.out.println("Errore parametri, file/URL \""
								+ args[0] + "\" non trovato");
						logger.error(
								"Errore parametri, file/URL \"{}\" non trovato {}",
								args[0], ex);
						ConverterAndSignerMain.usage(System.out);
						if (ConverterAndSignerMain.configurationParams.isAnApplet)
							return;
						UtilityFunctions.terminateApplication(1);
					}
				else
					selectedFile = true;
			} else if (args[0].equalsIgnoreCase("-testfirma")) {
				inputFile = new File(args[1]);
				testFirma = true;
				if (inputFileIsString) {
					inputFile = null;
					inputString = args[1];
					selectedFile = true;
				} else if (!inputFile.exists())
					try {
						inputUrl = new URL(args[1]);
						localInputFile = false;
						selectedFile = true;
					} catch (MalformedURLException ex) {
						System.out.println("Errore parametri, file/URL \""
								+ args[1] + "\" non trovato");
						logger.error(
								"Errore parametri, file/URL \"{}\" non trovato {}",
								args[1], ex);
						ConverterAndSignerMain.usage(System.out);
						if (ConverterAndSignerMain.configurationParams.isAnApplet)
							return;
						UtilityFunctions.terminateApplication(1);
					}
				else
					selectedFile = true;
			} else if (args[1].equalsIgnoreCase("-testfirma")) {
				inputFile = new File(args[0]);
				testFirma = true;
				if (inputFileIsString) {
					inputFile = null;
					inputString = args[0];
					selectedFile = true;
				} else if (!inputFile.exists())
					try {
						inputUrl = new URL(args[0]);
						localInputFile = false;
						selectedFile = true;
					} catch (MalformedURLException ex) {
						System.out.println("Errore parametri, file/URL \""
								+ args[0] + "\" non trovato");
						logger.error(
								"Errore parametri, file/URL \"{}\" non trovato {}",
								args[0], ex);
						ConverterAndSignerMain.usage(System.out);
						if (ConverterAndSignerMain.configurationParams.isAnApplet)
							return;
						UtilityFunctions.terminateApplication(1);
					}
				else
					selectedFile = true;
			} else {
				System.out.println("Errore parametri");
				logger.error("Errore parametri");
				ConverterAndSignerMain.usage(System.out);
				if (ConverterAndSignerMain.configurationParams.isAnApplet)
					return;
				UtilityFunctions.terminateApplication(1);
			}
		} else {
			System.out.println("Errore parametri, troppi parametri");
			logger.error("Errore parametri, troppi parametri");
			ConverterAndSignerMain.usage(System.out);
			if (ConverterAndSignerMain.configurationParams.isAnApplet)
				return;
			UtilityFunctions.terminateApplication(1);
		}

		// Built only after the output format is known, so p7m appears among the accepted
		// extensions only for P7M output.
		CustomFilenameFilter acceptedFileFilter = new CustomFilenameFilter(
				outputFileType);

		// With SelectInputSource false the source dialog is skipped and inputTypeResult stays 0,
		// which opens the local file chooser directly.
		if (!(config.getProperty("SelectInputSource").equalsIgnoreCase("true") || config
				.getProperty("SelectInputSource").equalsIgnoreCase("false"))) {
			JOptionPane
					.showMessageDialog(
							null,
							"Errore nella lettura di \"SelectInputSource\" "
									+ "nel file di configurazione: config.properties",
							"Errore", JOptionPane.ERROR_MESSAGE);
			logger.error("Errore nella lettura di \"SelectInputSource\" nel "
					+ "file di configurazione: config.properties");
			if (ConverterAndSignerMain.configurationParams.isAnApplet)
				return;
			UtilityFunctions.terminateApplication(1);
		}
		SelectInputSource = Boolean.parseBoolean(config
				.getProperty("SelectInputSource"));

		// scegli il path
		if (!selectedFile) {
			// Sceglie il tipo di sorgente da cui prendere l'input
			Object[] option;
			// Starts at 0, the option index of the local file or folder choice.
			int inputTypeResult = 0;

			if (SelectInputSource) {
				option = new Object[3];
				option[0] = "File/cartella locale";
				option[1] = "File remoto";
				option[2] = "Esci";

				inputTypeResult = JOptionPane.showOptionDialog(null,
						"Scegli la sorgente dell'input", "Selezione input",
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE, null,
						// default icon
						option, option[0]);
			}
			// Option 2 ("Esci") or closing the dialog ends the run with code 0; option 0 opens the
			// file chooser and option 1 asks for a URL.
			if ((inputTypeResult != JOptionPane.CLOSED_OPTION) && (inputTypeResult != 2))
				if (inputTypeResult == 0) {
					JFileChooser openFileChooser = new JFileChooser();
					// Folders can be selected as well; choosing one switches to batch mode further
					// down.
					openFileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
					openFileChooser.setApproveButtonText("Seleziona");
					openFileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
							"PDF File", acceptedFileFilter.getFileExt("pdf")));
					openFileChooser
							.addChoosableFileFilter(new FileNameExtensionFilter(
									"Documenti di Office",
									acceptedFileFilter.getFileExt("office")));
					openFileChooser
							.addChoosableFileFilter(new FileNameExtensionFilter(
									"Immagini", acceptedFileFilter
											.getFileExt("immagini")));
					openFileChooser
							.addChoosableFileFilter(new FileNameExtensionFilter(
									"File di testo semplice",
									acceptedFileFilter.getFileExt("testo")));

					// setFileFilter makes the combined "all supported" filter the one active when
					// the chooser opens.
					openFileChooser
							.setFileFilter(new FileNameExtensionFilter(
									"Tutti i file supportati",
									acceptedFileFilter.getAllFileExt()));

					// Cancelling the chooser ends the run with code 0, the same as choosing to
					// exit.
					if (openFileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
						inputFile = openFileChooser.getSelectedFile();
					else {
						// l'utente sceglie di chiudere il programma
						if (ConverterAndSignerMain.configurationParams.isAnApplet)
							return;
						UtilityFunctions.terminateApplication(0);
					}

					// A selected name that does not exist on disk is reported as an error and ends
					// the run.
					if (!inputFile.exists()) {
						JOptionPane.showMessageDialog(null,
								"Errore parametri, il file/URL \""
										+ inputFile.getName()
										+ "\" non esiste", "Errore input",
								JOptionPane.ERROR_MESSAGE);
						logger.error("Errore parametri, il file/URL \""
								+ inputFile.getName() + "\" non esiste");
						if (ConverterAndSignerMain.configurationParams.isAnApplet)
							return;
						UtilityFunctions.terminateApplication(1);
					} else {
						localInputFile = true;
						selectedFile = true;
					}
				} else {
					// A null answer means the dialog was cancelled and ends the run with code 0.
					String inputUrlRead = JOptionPane.showInputDialog(null,
							"Inserisci l'indirizzo del file da firmare:",
							"Inserisci URL", JOptionPane.QUESTION_MESSAGE);
					if (inputUrlRead == null) {
						if (ConverterAndSignerMain.configurationParams.isAnApplet)
							return;
						UtilityFunctions.terminateApplication(0);
					}

					try {
						inputUrl = new URL(inputUrlRead);
						localInputFile = false;
						selectedFile = true;
						// A placeholder File gives inputFile a non-null value for the isDirectory
						// check that follows; the actual input is the URL.
						inputFile = new File(" ");
					} catch (MalformedURLException ex) {
						ex.printStackTrace(System.out);
						JOptionPane.showMessageDialog(null, "Indirizzo: \""
								+ inputUrlRead + "\" errato", "Errore input",
								JOptionPane.ERROR_MESSAGE);
						logger.error("Indirizzo: \"{}\" errato {}",
								inputUrlRead, ex);
						if (ConverterAndSignerMain.configurationParams.isAnApplet)
							return;
						UtilityFunctions.terminateApplication(1);
					}
				}
			else {
				if (ConverterAndSignerMain.configurationParams.isAnApplet)
					return;
				UtilityFunctions.terminateApplication(0);
			}
		}

		// String input is written to temp_string_input_file.html in the temp folder and registered
		// for deletion; from here on it is handled as a local file, since localInputFile is still
		// true.
		if (!inputFileIsString) {
			if (localInputFile) {
				System.out.println("file selezionato: "
						+ inputFile.getName());
				logger.info("file selezionato: " + inputFile.getName());
			} else {
				System.out.println("URL selezionato: " + inputUrl);
				logger.info("URL selezionato: " + inputUrl);
			}
		} else {// è stata passata una stringa come parametro, portala localmente
			inputFile = new File(temp_dir + "/"
					+ "temp_string_input_file.html");
			try {
				UtilityFunctions.writeStringToFile(inputFile.getAbsolutePath(),
						inputString);
				UtilityFunctions.filesToDelete.add(inputFile);
			} catch (IOException ex) {
				ex.printStackTrace(System.out);
				JOptionPane.showMessageDialog(null,
						"Errore nella lettura della stringa di input",
						"Errore input", JOptionPane.ERROR_MESSAGE);
				logger.error("Errore nella lettura della stringa di input {}",
						ex);
				if (ConverterAndSignerMain.configurationParams.isAnApplet)
					return;
				UtilityFunctions.terminateApplication(1);
			}
		}

		// Signing options are read only when not in convert-only mode.
		if (!mode.equals("converti")) {
			try {
				TimeStampServer = config.getProperty("TimeStampServer");
				// An empty TimeStampServer becomes null, so signing runs without a time-stamp
				// server; a value that is not a valid URL ends the run.
				if (TimeStampServer.equals("")) {
					TimeStampServer = null;
					System.out
							.println("Nessun TimeStampServer indicato nel file di configurazione: "
									+ "config.properties");
					logger.warn("Nessun TimeStampServer indicato nel file di configurazione: "
							+ "config.properties");
				} else
					TimeStampServer = new URL(TimeStampServer).toString();
			} catch (MalformedURLException ex) {
				ex.printStackTrace(System.out);
				JOptionPane.showMessageDialog(null,
						"Errore nella lettura di \"TimeStampServer\" nel file"
								+ " di configurazione: config.properties",
						"Errore", JOptionPane.ERROR_MESSAGE);
				logger.error(
						"Errore nella lettura di \"TimeStampServer\" nel file"
								+ " di configurazione: config.properties {}", ex);
				if (ConverterAndSignerMain.configurationParams.isAnApplet)
					return;
				UtilityFunctions.terminateApplication(1);
			} catch (NullPointerException ex) {
				// A missing TimeStampServer key also leaves the value null, with only a warning.
				System.out
						.println("Nessun TimeStampServer indicato nel file di configurazione: "
								+ "config.properties");
				logger.warn("Nessun TimeStampServer indicato nel file di configurazione: "
						+ "config.properties");
			}

			GetPropertiesServiceName = config
					.getProperty("GetPropertiesServiceName");
			GetModelsServiceName = config.getProperty("GetModelsServiceName");

			if (!(config.getProperty("UseClassicSignAppearance")
					.equalsIgnoreCase("true") || config.getProperty(
					"UseClassicSignAppearance").equalsIgnoreCase("false"))) {
				JOptionPane
						.showMessageDialog(
								null,
								"Errore nella lettura di \"UseClassicSignAppearance\""
										+ " nel file di configurazione: config.properties",
								"Errore", JOptionPane.ERROR_MESSAGE);
				logger.error("Errore nella lettura di \"UseClassicSignAppearance\" nel file di configurazione: config.properties");
				if (ConverterAndSignerMain.configurationParams.isAnApplet)
					return;
				UtilityFunctions.terminateApplication(1);
			}
			UseClassicSignAppearance = Boolean.parseBoolean(config
					.getProperty("UseClassicSignAppearance"));

			if (!(config.getProperty("UseAcro6Layers").equalsIgnoreCase("true") || config
					.getProperty("UseAcro6Layers").equalsIgnoreCase("false"))) {
				JOptionPane
						.showMessageDialog(
								null,
								"Errore nella lettura di \"UseAcro6Layers\""
										+ " nel file di configurazione: config.properties",
								"Errore", JOptionPane.ERROR_MESSAGE);
				logger.error("Errore nella lettura di \"UseAcro6Layers\" nel file di configurazione: config.properties");
				if (ConverterAndSignerMain.configurationParams.isAnApplet)
					return;
				UtilityFunctions.terminateApplication(1);
			}
			UseAcro6Layers = Boolean.parseBoolean(config
					.getProperty("UseAcro6Layers"));

			if (!(config.getProperty("UseInternalViewer").equalsIgnoreCase("true") || config
					.getProperty("UseInternalViewer").equalsIgnoreCase("false"))) {
				JOptionPane
						.showMessageDialog(
								null,
								"Errore nella lettura di \"UseInternalViewer\""
										+ " nel file di configurazione: config.properties",
								"Errore", JOptionPane.ERROR_MESSAGE);
				logger.error("Errore nella lettura di \"UseInternalViewer\" nel file di configurazione: config.properties");
				if (ConverterAndSignerMain.configurationParams.isAnApplet)
					return;
				UtilityFunctions.terminateApplication(1);
			}
			UseInternalViewer = Boolean.parseBoolean(config
					.getProperty("UseInternalViewer"));

			if (!(config.getProperty("EnableNotTrustedCertificateSign")
					.equalsIgnoreCase("true") || config.getProperty(
					"EnableNotTrustedCertificateSign").equalsIgnoreCase(
					"false"))) {
				JOptionPane
						.showMessageDialog(
								null,
								"Errore nella lettura di \"EnableNotTrustedCertificateSign\""
										+ " nel file di configurazione: config.properties",
								"Errore", JOptionPane.ERROR_MESSAGE);
				logger.error("Errore nella lettura di \"EnableNotTrustedCertificateSign\" nel file di configurazione: config.properties");
				if (ConverterAndSignerMain.configurationParams.isAnApplet)
					return;
				UtilityFunctions.terminateApplication(1);
			}
			EnableNotTrustedCertificateSign = Boolean.parseBoolean(config
					.getProperty("EnableNotTrustedCertificateSign"));
			// signPosition has the form page;x1;y1;x2;y2, where page is a number or "n"; it is
			// checked below and passed to the signer unchanged.
			signPosition = config.getProperty("signPosition");
			signName = config.getProperty("signName");
		}

		// file singolo da convertire/firmare
		if (!inputFile.isDirectory()) {
			// A single file, local or remote, is handled here; a selected folder goes to the batch
			// branch further down.
			if (mode.equals("converti")) {
				// Convert-only path for one file: it converts either the local file or the URL. An
				// IOException leaves convertedFile null, which is reported as "Documento non
				// convertito", and the converter's temp files are queued for deletion either way.
				PdfConvertClient pdfConverter = new PdfConvertClient(
						WebServiceURL + PdfConvertServiceName,
						new File(ConverterAndSignerMain.configurationParams.tempPath),
						ConverterAndSignerMain.configurationParams.proxySettingsFile,
						ConverterAndSignerMain.progressBar);

				ConverterAndSignerMain.progressBar
						.setTitle("Conversione in corso...Attendi");
				ConverterAndSignerMain.progressBar.setAlwaysOnTop(true);

				File convertedFile = null;

				try {
					if (localInputFile)
						convertedFile = pdfConverter.convert(inputFile, false,
								null);
					else
						convertedFile = pdfConverter.convert(inputUrl, false,
								null);
				} catch (IOException ex) {
				}

				UtilityFunctions.filesToDelete.addAll(pdfConverter
						.getFileToDeleteList());

				if (convertedFile == null) {
					JOptionPane
							.showMessageDialog(
									null,
									"Documento non convertito.",
									"Conversione non avvenuta",
									JOptionPane.INFORMATION_MESSAGE);
					logger.error("Documento non convertito.");
					if (ConverterAndSignerMain.configurationParams.isAnApplet)
						return;
					UtilityFunctions.terminateApplication(1);
				} else if (JOptionPane.showConfirmDialog(null,
						"Conversione in PDF effettuata con successo.\n"
								+ " Il documento convertito \u221a\u00ae: "
								+ convertedFile.getName() + "\n"
								+ "Visualizzarlo ?", "Conversione Completata",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.INFORMATION_MESSAGE) == JOptionPane.YES_OPTION) {
					Runtime rt = Runtime.getRuntime();
					// apre il file con il programma predefinito
					// attraverso la shell di sistema
					try {
						// cmd /C with the path wrapped in two pairs of quotes, for example cmd /C
						// ""C:\a b\x.pdf"", lets the shell open the file with its default program
						// even when the path contains spaces.
						rt.exec("cmd /C "
								+ "\""
								+ "\""
								+ convertedFile.getAbsolutePath()
								+ "\""
								+ "\"");

					} catch (IOException ex) {
						ex.printStackTrace(System.out);
						JOptionPane.showMessageDialog(null,
								"Impossibile Aprire il file "
										+ convertedFile.getName() + ".",
								"Errore apertura file",
								JOptionPane.ERROR_MESSAGE);
						logger.error(
								"Impossibile Aprire il file {}. {}",
								convertedFile.getName(), ex);
					}
				}

				ConverterAndSignerMain.progressBar.setVisible(false);
			} else {
				// Chooses the model for PDF output. "_none_" means no model, so the signature goes
				// to signPosition; any other value names a model properties file. A local PDF that
				// already has signature fields and no model page needs no server call. A model
				// page gives its name with the extension replaced, for example "modA.pdf" becomes
				// "modA.properties". Otherwise the server list is offered, and null there means
				// the user cancelled.
				String selectedModel = "_notSelected_";
				if (outputFileType == Signer.SignedOutputFormat.PDF) {
					// se il documento ha già campi firma e nessuna pagina
					// dei modelli, non serve chiedere il modello al server
					if ((!Signer.getSignedFields(inputFile).isEmpty())
							&& (!Signer.hasModelPage(inputFile))
							&& localInputFile)
						selectedModel = "_none_";
					else if ((Signer.hasModelPage(inputFile)) && localInputFile)
						// il PDF ha una pagina dei modelli, bisogna
						// leggere il modello che è stato selezionato
						selectedModel = Signer.getModelPageName(inputFile)
								.substring(
										0,
										Signer.getModelPageName(inputFile)
												.lastIndexOf("."))
								+ ".properties";
					else {
						selectedModel = ConverterAndSignerMain
								.readModelsListFromServer(WebServiceURL
										+ GetModelsServiceName);
						if (selectedModel == null) {
							JOptionPane
									.showMessageDialog(null,
											"Operazione annullata",
											"Firma non avvenuta",
											JOptionPane.INFORMATION_MESSAGE);
							logger.error("Operazione annullata");
							if (ConverterAndSignerMain.configurationParams.isAnApplet)
								return;
							UtilityFunctions.terminateApplication(0);
						}
					}
					if (selectedModel.equals("_none_")) {
						mode = "normale"; // protegge dai parametri insensati
						selectedModel = null;
						// Validates signPosition: a page that is neither numeric nor "n", a
						// non-numeric coordinate or fewer than five tokens ends the run. The
						// parsed numbers are not passed on; sign receives the original string.
						StringTokenizer stk = new StringTokenizer(signPosition, ";");
						float signlwx = 0;
						float signlwy = 0;
						float signupx = 0;
						float signupy = 0;
						String page;
						try {
							page = stk.nextToken();
							if (page.equalsIgnoreCase("n") == false) {
								Integer.parseInt(page);
							}
							signlwx = Float.parseFloat(stk.nextToken());
							signlwy = Float.parseFloat(stk.nextToken());
							signupx = Float.parseFloat(stk.nextToken());
							signupy = Float.parseFloat(stk.nextToken());
						} catch (NumberFormatException ex) {
							ex.printStackTrace(System.out);
							JOptionPane
									.showMessageDialog(
											null,
											"Coordinate \"signPosition\" nel file \"config.properties"
													+ " errate\": " + signPosition,
											"Errore Coordinate",
											JOptionPane.ERROR_MESSAGE);
							logger.error(
									"Coordinate \"signPosition\" nel file \"config.properties"
											+ " errate\": {} {}", signPosition, ex);
							if (ConverterAndSignerMain.configurationParams.isAnApplet)
								return;
							UtilityFunctions.terminateApplication(1);
						} catch (NoSuchElementException ex) {
							ex.printStackTrace(System.out);
							JOptionPane
									.showMessageDialog(
											null,
											"Coordinate \"signPosition\" nel file \"config.properties"
													+ " errate\": " + signPosition,
											"Errore Coordinate",
											JOptionPane.ERROR_MESSAGE);
							logger.error(
									"Coordinate \"signPosition\" nel file \"config.properties"
											+ " errate\": {} {}", signPosition, ex);
							if (ConverterAndSignerMain.configurationParams.isAnApplet)
								return;
							UtilityFunctions.terminateApplication(1);
						}
					} else {
						// Model mode: the server describes the chosen model and the user picks a
						// field, which becomes signName. Cancelling throws UserAbortException and
						// ends the run with code 0, while null means the server could not be read,
						// so signing goes on with the plain field names.
						mode = "modelli";

						try {
							signName = ConverterAndSignerMain
									.readSelectedModelFromServer(
											WebServiceURL + GetPropertiesServiceName,
											selectedModel,
											Signer.getVisibleSignedFields(inputFile),
											Signer.getBlankSignatureFields(inputFile));
						} catch (UserAbortException ex) {
							JOptionPane.showMessageDialog(null,
									"Operazione annullata", "Firma non avvenuta",
									JOptionPane.INFORMATION_MESSAGE);
							logger.error("Operazione annullata {}", ex);
							if (ConverterAndSignerMain.configurationParams.isAnApplet)
								return;
							UtilityFunctions.terminateApplication(0);
						}
						if (signName == null) {
							System.out
									.println("Non riesco ad accedere al server, continuo"
											+ " usando i nomi dei campi firma piuttosto"
											+ " che la descrizione indicata nel file properties sul server");
							logger.warn("Non riesco ad accedere al server, continuo"
									+ " usando i nomi dei campi firma piuttosto"
									+ " che la descrizione indicata nel file properties sul server");
						}
					}
				} else {
					// P7M output uses no model and signs in normal mode.
					selectedModel = null;
					mode = "normale"; // protegge dai parametri insensati
				}

				ConverterAndSignerMain.progressBar
						.setTitle("Inizializzazione...Attendi");
				ConverterAndSignerMain.progressBar.setAlwaysOnTop(true);

				Signer signer = null;

				// The two constructor calls differ only in the input, a local File or a remote
				// URL.
				if (localInputFile)
					signer = new Signer(WebServiceURL + PdfConvertServiceName,
							(ReceiveSignedFileServiceName != null ? WebServiceURL
									+ ReceiveSignedFileServiceName
									: null), WebServiceURL
									+ CheckCertificateValidityStatusServiceName,
							WebServiceURL + VerifySignaturesServiceName,
							TimeStampServer, inputFile, outputFileType,
							UseClassicSignAppearance, UseAcro6Layers,
							ConverterAndSignerMain.progressBar, selectedModel,
							testFirma, ConverterAndSignerMain.configurationParams);
				else
					signer = new Signer(WebServiceURL + PdfConvertServiceName,
							(ReceiveSignedFileServiceName != null ? WebServiceURL
									+ ReceiveSignedFileServiceName
									: null), WebServiceURL
									+ CheckCertificateValidityStatusServiceName,
							WebServiceURL + VerifySignaturesServiceName,
							TimeStampServer, inputUrl, outputFileType,
							UseClassicSignAppearance, UseAcro6Layers,
							ConverterAndSignerMain.progressBar, selectedModel,
							testFirma, ConverterAndSignerMain.configurationParams);

				File signedFile = null;

				try {
					// The card is looked up with codFisc, and untrusted certificates are refused
					// when EnableNotTrustedCertificateSign is false. Signing runs in test mode
					// even without a card; with no card and no test mode the result is null and
					// the internal viewer is turned off so the outcome is reported below.
					Token selectedSmartCard = signer.initializeSmartCard(
							ConverterAndSignerMain.codFisc,
							!EnableNotTrustedCertificateSign);
					if (testFirma | (selectedSmartCard != null)) {
						// With the internal viewer, ending the program is left to the signer, so
						// the result dialogs below are skipped and the final cleanup does not run.
						if (UseInternalViewer)
							ConverterAndSignerMain.delegateSignerForTemination = true;
						signedFile = signer.sign(signName, signPosition, false,
								null, UseInternalViewer, selectedSmartCard);
					} else {
						signedFile = null;
						UseInternalViewer = false;
					}
				} catch (IOException ex) {
					ex.printStackTrace(System.out);
					logger.error("{}", ex);
				}

				if (!UseInternalViewer) {
					if (signedFile == null) {
						JOptionPane.showMessageDialog(null,
								"Documento non firmato.",
								"Firma non avvenuta",
								JOptionPane.INFORMATION_MESSAGE);
						logger.error("Documento non firmato.");
						if (ConverterAndSignerMain.configurationParams.isAnApplet)
							return;
						UtilityFunctions.terminateApplication(1);
					}
					else {
						// Reached only with a signed file and no internal viewer: the user may
						// view it and, in the applet with a receive service, store it on the
						// server.
						int response_vis = JOptionPane.showConfirmDialog(null,
								"Firma completata con successo.\n"
										+ " Il documento firmato \u221a\u00ae: "
										+ signedFile.getName() + "\n"
										+ "Visualizzarlo ?",
								"Firma Completata", JOptionPane.YES_NO_OPTION,
								JOptionPane.INFORMATION_MESSAGE);
						boolean saveToServer = false;

						if (response_vis == JOptionPane.YES_OPTION) {
							Runtime rt = Runtime.getRuntime();
							ConverterAndSignerMain.progressBar
									.setAlwaysOnTop(false);
							// apre il file con il programma predefinito
							// attraverso la shell di sistema
							try {
								Process openFile = rt.exec("cmd /C "
										+ "\""
										+ "\""
										+ signedFile.getAbsolutePath()
										+ "\""
										+ "\"");

								// waitFor blocks until the cmd process exits; only after that is
								// the upload question asked, and answering no ends the run with
								// code 0.
								try {
									// aspetta la fine della visualizzazione
									openFile.waitFor();

									if (ConverterAndSignerMain.configurationParams.isAnApplet
											&& (ReceiveSignedFileServiceName != null)) {
										if (JOptionPane
												.showConfirmDialog(null,
														"Memorizzare il file sul sever ?",
														"Invio al server",
														JOptionPane.YES_NO_OPTION,
														JOptionPane.INFORMATION_MESSAGE) == JOptionPane.YES_OPTION)
											saveToServer = true;
										else {
											if (ConverterAndSignerMain.configurationParams.isAnApplet)
												return;
											UtilityFunctions
													.terminateApplication(0);
										}
									}
								}
								catch (InterruptedException ex) {
									JOptionPane.showMessageDialog(null,
											"Errore generico nell'apertura"
													+ " del file  "
													+ signedFile.getName()
													+ ".",
											"Errore apertura file",
											JOptionPane.ERROR_MESSAGE);
									logger.error("Errore generico nell'apertura"
											+ " del file {}. {}",
											signedFile.getName(), ex);
								}
							}
							catch (IOException ex) {
								ex.printStackTrace(System.out);
								JOptionPane.showMessageDialog(null,
										"Impossibile Aprire il file "
												+ signedFile.getName() + ".",
										"Errore apertura file",
										JOptionPane.ERROR_MESSAGE);
								logger.error("Impossibile Aprire il file {}. {}",
										signedFile.getName(), ex);
							}
						}
						else {
							// Declining to view the file still leads to the upload question in the
							// applet when a receive service is configured.
							if (response_vis == JOptionPane.NO_OPTION
									&& ConverterAndSignerMain.configurationParams.isAnApplet
									&& (ReceiveSignedFileServiceName != null)) {
								if (JOptionPane.showConfirmDialog(null,
										"Memorizzare il file sul sever ?",
										"Invio al server",
										JOptionPane.YES_NO_OPTION,
										JOptionPane.INFORMATION_MESSAGE) == JOptionPane.YES_OPTION)
									saveToServer = true;
							}
						}
						if (saveToServer) {
							ConverterAndSignerMain.progressBar
									.setAlwaysOnTop(true);
							// sendToServer returns the file's URL on the server, or null on
							// failure, which is reported without ending the run.
							String serverFileURL = UtilityFunctions
									.sendToServer(
											signedFile,
											WebServiceURL
													+ ReceiveSignedFileServiceName,
											ConverterAndSignerMain.configurationParams.proxySettingsFile,
											ConverterAndSignerMain.progressBar);

							if (serverFileURL == null) {
								JOptionPane
										.showMessageDialog(null,
												"Errore nell'invio del file firmato al server",
												"File non inviato",
												JOptionPane.ERROR_MESSAGE);
								logger.error("Errore nell'invio del file firmato al server");
							} else {
								System.out.println("URL del file sul server: "
										+ serverFileURL);
								logger.info("URL del file sul server: "
										+ serverFileURL);
							}
						}
					}
					ConverterAndSignerMain.progressBar.setVisible(false);
				}
			}
		}
		else {
			// Batch branch: every accepted file directly inside the selected folder is processed,
			// and each outcome is stored as file plus "type;message".
			File inputDir = new File(inputFile.getAbsolutePath());

			// Results are collected here and shown together by viewErrorMessages at the end of the
			// batch.
			ArrayList<AbstractMap.SimpleEntry<File, String>> errorMessages = new ArrayList<AbstractMap.SimpleEntry<File, String>>();

			if (mode.equals("converti")) {
				ConverterAndSignerMain.progressBar
						.setTitle("Conversione in corso...Attendi");
				ConverterAndSignerMain.progressBar.setAlwaysOnTop(true);
				ConverterAndSignerMain.progressBar.setValue(10);

				// Only names accepted by the filter are listed, and subfolders are not searched.
				String[] inputFileList = inputFile.list(acceptedFileFilter);
				// After the bar is set to 10, each file adds 90/n using integer division: 7 files
				// give steps of 12 and end at 94. Math.max prevents division by zero for an empty
				// folder.
				int progressBarStep = 90 / Math.max(1, inputFileList.length);
				PdfConvertClient pdfConverter = new PdfConvertClient(WebServiceURL
						+ PdfConvertServiceName, new File(ConverterAndSignerMain.configurationParams.tempPath),
						ConverterAndSignerMain.configurationParams.proxySettingsFile);
				for (int fileListCounter = 0; fileListCounter < inputFileList.length; fileListCounter++) {
					ConverterAndSignerMain.progressBar.addStep(progressBarStep);
					inputFile = new File(inputDir,
							inputFileList[fileListCounter]);

					File convertedFile = null;

					// In batch mode the converter adds its own entries to errorMessages; a
					// non-null result adds an "ok" entry, and an IOException is ignored so the
					// loop moves on to the next file.
					try {
						convertedFile = pdfConverter.convert(inputFile, true,
								errorMessages);
					} catch (IOException ex) {
					}
					if (convertedFile != null)
						errorMessages.add(new AbstractMap.SimpleEntry<File, String>(
								inputFile, "ok;File convertito correttamente"));
				}

				ConverterAndSignerMain.progressBar.setVisible(false);
				UtilityFunctions.filesToDelete.addAll(pdfConverter
						.getFileToDeleteList());
				// Temp files are deleted before the summary dialog is shown.
				UtilityFunctions.deleteTempFiles();

				ConverterAndSignerMain.viewErrorMessages(errorMessages);
			} else {
				ConverterAndSignerMain.progressBar
						.setTitle("Inizializzazione...Attendi");
				ConverterAndSignerMain.progressBar.setAlwaysOnTop(true);

				// Batch signing with PDF output: one model is chosen from the server list for all
				// files, with no per-file check. "_none_" validates signPosition as in the
				// single-file path, and a model selects the signature field once for the whole
				// batch.
				String selectedModel = null;
				if (outputFileType == Signer.SignedOutputFormat.PDF) {
					selectedModel = ConverterAndSignerMain
							.readModelsListFromServer(WebServiceURL
									+ GetModelsServiceName);
					if (selectedModel == null) {
						JOptionPane.showMessageDialog(null,
								"Operazione annullata", "Firma non avvenuta",
								JOptionPane.INFORMATION_MESSAGE);
						logger.info("Operazione annullata");
						if (ConverterAndSignerMain.configurationParams.isAnApplet)
							return;
						UtilityFunctions.terminateApplication(0);
					}
					if (selectedModel.equals("_none_")) {
						mode = "normale"; // protegge dai parametri insensati
						selectedModel = null;
						StringTokenizer stk = new StringTokenizer(signPosition,
								";");
						float signlwx = 0;
						float signlwy = 0;
						float signupx = 0;
						float signupy = 0;
						String page;
						try {
							page = stk.nextToken();
							if (page.equalsIgnoreCase("n") == false) {
								Integer.parseInt(page);
							}
							signlwx = Float.parseFloat(stk.nextToken());
							signlwy = Float.parseFloat(stk.nextToken());
							signupx = Float.parseFloat(stk.nextToken());
							signupy = Float.parseFloat(stk.nextToken());
						} catch (NumberFormatException ex) {
							ex.printStackTrace(System.out);
							JOptionPane
									.showMessageDialog(
											null,
											"Coordinate \"signPosition\" nel file \"config.properties"
													+ " errate\": " + signPosition,
											"Errore Coordinate",
											JOptionPane.ERROR_MESSAGE);
							logger.error(
									"Coordinate \"signPosition\" nel file \"config.properties"
											+ " errate\": {} {}", signPosition, ex);
							if (ConverterAndSignerMain.configurationParams.isAnApplet)
								return;
							UtilityFunctions.terminateApplication(1);
						} catch (NoSuchElementException ex) {
							ex.printStackTrace(System.out);
							JOptionPane
									.showMessageDialog(
											null,
											"Coordinate \"signPosition\" nel file \"config.properties"
													+ " errate\": " + signPosition,
											"Errore Coordinate",
											JOptionPane.ERROR_MESSAGE);
							logger.error(
									"Coordinate \"signPosition\" nel file \"config.properties"
											+ " errate\": {} {}", signPosition, ex);
							if (ConverterAndSignerMain.configurationParams.isAnApplet)
								return;
							UtilityFunctions.terminateApplication(1);
						}
					} else {
						mode = "modelli";
						try {
							signName = ConverterAndSignerMain
									.readSelectedModelFromServer(
											WebServiceURL
													+ GetPropertiesServiceName,
											selectedModel, Signer
													.getVisibleSignedFields(inputFile),
											Signer
													.getBlankSignatureFields(inputFile));
						} catch (UserAbortException ex) {
							JOptionPane.showMessageDialog(null,
									"Operazione annullata",
									"Firma non avvenuta",
									JOptionPane.INFORMATION_MESSAGE);
							logger.error("Operazione annullata {}", ex);
							if (ConverterAndSignerMain.configurationParams.isAnApplet)
								return;
							UtilityFunctions.terminateApplication(0);
						}
						if (signName == null) {
							System.out
									.println("Non riesco ad accedere al server, continuo"
											+ " usando i nomi dei campi firma piuttosto"
											+ " che la descrizione indicata nel file properties sul server");
							logger.warn("Non riesco ad accedere al server, continuo"
									+ " usando i nomi dei campi firma piuttosto"
									+ " che la descrizione indicata nel file properties sul server");
						}
					}
				} else {
					selectedModel = null;
					mode = "normale"; // protegge dai parametri insensati
				}
				// One Signer serves the whole batch. It is built with a placeholder input file and
				// no progress bar, and each file is set through setInputFile inside the loop.
				Signer signer = new Signer(WebServiceURL
						+ PdfConvertServiceName,
						(ReceiveSignedFileServiceName != null ? WebServiceURL
								+ ReceiveSignedFileServiceName : null),
						WebServiceURL + CheckCertificateValidityStatusServiceName,
						WebServiceURL + VerifySignaturesServiceName,
						TimeStampServer, new File("null"), outputFileType,
						UseClassicSignAppearance, UseAcro6Layers, null,
						selectedModel, testFirma,
						ConverterAndSignerMain.configurationParams);
				ConverterAndSignerMain.progressBar.setValue(5);
				// The card is looked up and its session opened once before the loop and reused for
				// every file; if the session cannot be opened, the run ends as cancelled with code
				// 0.
				Token smartCard = signer.initializeSmartCard(
						ConverterAndSignerMain.codFisc,
						!EnableNotTrustedCertificateSign);
				if (!signer.initializeSession(smartCard)) {
					JOptionPane.showMessageDialog(null, "Operazione annullata",
							"Firma non avvenuta",
							JOptionPane.INFORMATION_MESSAGE);
					logger.info("Operazione annullata");
					if (ConverterAndSignerMain.configurationParams.isAnApplet)
						return;
					UtilityFunctions.terminateApplication(0);
				}
				ConverterAndSignerMain.progressBar.setValue(10);
				String[] inputFileList = inputFile.list(acceptedFileFilter);
				// Same progress step rule as the conversion batch: 90/n per file after starting at
				// 10.
				int progressBarStep = 90 / Math.max(1, inputFileList.length);
				for (int fileListCounter = 0; fileListCounter < inputFileList.length; fileListCounter++) {
					inputFile = new File(inputDir,
							inputFileList[fileListCounter]);
					System.out.println("Processo il file: "
							+ inputFile.getAbsolutePath());
					logger.info("Processo il file: "
							+ inputFile.getAbsolutePath());
					signer.setInputFile(inputFile);
					/*
					 * Se non è stato scelto un modello per tutti i file, si
					 * usa quello indicato dalla pagina dei modelli del file
					 */
					if (selectedModel == null) {
						// Without a common model, a file with its own model page uses that model,
						// and signName is cleared so the signer picks the field; after the file
						// both are restored so the next file starts from the configuration value.
						if (Signer.hasModelPage(inputFile)) {
							signer.setModelFileName(Signer
									.getModelPageName(inputFile));
							signName = null;
						}
					}
					try {
						// Signs in batch mode, so problems are added to errorMessages instead of
						// shown one by one; an IOException is logged and the loop moves on to the
						// next file.
						File signedFile = signer.sign(signName, signPosition,
								true, errorMessages, false, smartCard);
						if (signedFile != null) {
							// A receive service is only set in applet mode; each signed file is
							// then uploaded and its entry records whether the upload succeeded,
							// including the server URL when it did.
							if (ReceiveSignedFileServiceName != null) {
								String serverFileURL = UtilityFunctions
										.sendToServer(signedFile, WebServiceURL
												+ ReceiveSignedFileServiceName,
												ConverterAndSignerMain.configurationParams.proxySettingsFile, null);

								if (serverFileURL == null) {
									errorMessages
											.add(new AbstractMap.SimpleEntry<File, String>(
													inputFile,
													"error;File firmato correttamente, ma non inviato al server a causa di un errore"));
									logger.error("error;File firmato correttamente, ma non inviato al server a causa di un errore");
								} else {
									System.out
											.println("URL del file sul server: "
													+ serverFileURL);
									errorMessages
											.add(new AbstractMap.SimpleEntry<File, String>(
													inputFile,
													"ok;File firmato correttamente, e inviato al server"
															+ " all'indirizzo: "
															+ serverFileURL));
									logger.info("URL del file sul server: "
											+ serverFileURL);
								}
							} else
								errorMessages.add(new AbstractMap.SimpleEntry<File, String>(
										inputFile,
										"ok;File firmato correttamente"));
							logger.info("ok;File firmato correttamente");
						}
					} catch (IOException ex) {
						ex.printStackTrace(System.out);
						logger.error("{}", ex);
					}
					ConverterAndSignerMain.progressBar.addStep(progressBarStep);
					if (selectedModel == null) {
						signer.setModelFileName(null);
						signName = config.getProperty("signName");
					}
				}
				ConverterAndSignerMain.progressBar.setVisible(false);
				UtilityFunctions.deleteTempFiles();
				ConverterAndSignerMain.viewErrorMessages(errorMessages);
			}
		}
		// Final cleanup for both branches; in applet mode the progress bar is left to
		// StartAppletTheread, which terminates it after main returns.
		if (!ConverterAndSignerMain.delegateSignerForTemination) {
			UtilityFunctions.deleteTempFiles();
			if (!ConverterAndSignerMain.configurationParams.isAnApplet)
				if (ConverterAndSignerMain.progressBar != null)
					ConverterAndSignerMain.progressBar.terminate();
		}
	}

	/**
	 * Fetches the model list from the server, saves it as a temp properties file and lets the user
	 * choose with FormSelezioneModello. Returns "_none_" when the server is unreachable, answers
	 * with a status other than 200, the read fails or the list is empty; otherwise it returns the
	 * form's choice, where the callers treat null as a cancel.
	 */
	private static String readModelsListFromServer(String serviceURL) {
		String selectedModel = "_notSelected_";

		HttpMultiParamRequestCreator httpRequest = new HttpMultiParamRequestCreator(
				serviceURL, 20000);
		HttpResponse response;
		HttpEntity resEntity;
		// imposta la connessione con proxy, leggendo la sua url da un file
		httpRequest
				.enableAutomaticProxyConnection(ConverterAndSignerMain.configurationParams.proxySettingsFile);

		response = httpRequest.executeRequest();

		// No model list is available, so the callers fall back to signPosition.
		if (response == null)
			return "_none_"; // non riesco ad ottenere la lista dei modelli dal
		// server
		resEntity = response.getEntity();
		System.out.println(response.getStatusLine());
		logger.debug(response.getStatusLine().toString());

		if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
			System.out.println("Impossibile ottenere il file"
					+ " descrittore dei modelli dal server");
			logger.debug("Impossibile ottenere il file"
					+ " descrittore dei modelli dal server");
			return "_none_"; // impossibile ottenere il file modelli dal server
		}

		try {
			InputStream recivedis = resEntity.getContent();
			File modelsPropertiesFile = new File(
					ConverterAndSignerMain.configurationParams.tempPath
							+ "/_models_list_temp_.properties");
			FileOutputStream recivedFileOutputStream = new FileOutputStream(
					modelsPropertiesFile.getAbsolutePath());

			// Registered for deletion before being written, so it is removed even if a later step
			// fails.
			UtilityFunctions.filesToDelete.add(modelsPropertiesFile);

			byte[] readData = new byte[1024];
			int readBytes = recivedis.read(readData);
			while (readBytes != -1) {
				recivedFileOutputStream.write(readData, 0, readBytes);
				readBytes = recivedis.read(readData);
			}

			recivedFileOutputStream.close();
			recivedis.close();
			httpRequest.shutDownConnection();

			// The saved response is read back as Properties; an empty set means no models and
			// returns "_none_".
			Properties modelsProperties = new Properties();

			FileInputStream propertiesFileInputStream = new FileInputStream(
					modelsPropertiesFile.getPath());

			modelsProperties.load(propertiesFileInputStream);
			propertiesFileInputStream.close();

			if (modelsProperties.isEmpty()) {
				selectedModel = "_none_";
				return selectedModel;
			}

			FormSelezioneModello formModello = new FormSelezioneModello(
					modelsProperties);

			selectedModel = formModello.getSelectedModel();

		} catch (IOException ex) {
			ex.printStackTrace(System.out);
			System.out
					.println("Errore nella lettura del file descrittore dei modelli");
			logger.error(
					"Errore nella lettura del file descrittore dei modelli {}",
					ex);
			return "_none_";
		}
		return selectedModel;
	}

	/**
	 * Sends the chosen model name, saves the reply as firme.properties in the temp folder and
	 * shows FormSelezioneFirmaModello with the document's visible signed fields and blank
	 * signature fields. Returns the chosen field name; a null choice throws UserAbortException,
	 * and any other failure returns null.
	 */
	private static String readSelectedModelFromServer(String serviceURL,
			String selectedModel, ArrayList<String> visibleSignedFields,
			ArrayList<String> blankSignatureFields) throws UserAbortException {
		String signName = null;

		HttpMultiParamRequestCreator httpRequest = new HttpMultiParamRequestCreator(
				serviceURL, 20000);
		HttpResponse response;
		HttpEntity resEntity;
		// imposta la connessione con proxy, leggendo la sua url da un file
		httpRequest
				.enableAutomaticProxyConnection(ConverterAndSignerMain.configurationParams.proxySettingsFile);

		try {
			// The model name is the only request parameter; a failure to build the request returns
			// null, so the caller signs with plain field names.
			httpRequest.addStringParam("modelName", selectedModel);
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace(System.out);
			System.out
					.println("Errore nella creazione della richiesta da inviare al server");
			logger.error(
					"Errore nella creazione della richiesta da inviare al server {}",
					ex);
			return null; // errore nella creazione della richiesta da inviare al server
		}
		response = httpRequest.executeRequest();

		try {
			resEntity = response.getEntity();
			System.out.println(response.getStatusLine());
			logger.debug(response.getStatusLine().toString());

			if (response != null) {
				InputStream recivedis = resEntity.getContent();
				// The file is registered for deletion and then overwritten on every call.
				FileOutputStream recivedFileOutputStream = new FileOutputStream(
						ConverterAndSignerMain.configurationParams.tempPath
								+ "/firme.properties");

				File modelPropertiesFile = new File(
						ConverterAndSignerMain.configurationParams.tempPath
								+ "/firme.properties");

				UtilityFunctions.filesToDelete.add(modelPropertiesFile);

				byte[] readData = new byte[1024];
				int readBytes = recivedis.read(readData);
				while (readBytes != -1) {
					recivedFileOutputStream.write(readData, 0, readBytes);
					readBytes = recivedis.read(readData);
				}

				recivedFileOutputStream.close();
				recivedis.close();
				httpRequest.shutDownConnection();

				Properties modelProperties = new Properties();
				FileInputStream modelPropertiesInputStream = new FileInputStream(
						modelPropertiesFile);
				modelProperties.load(modelPropertiesInputStream);
				modelPropertiesInputStream.close();
				FormSelezioneFirmaModello formSelezioneFirma = new FormSelezioneFirmaModello(
						modelProperties, visibleSignedFields,
						blankSignatureFields);

				signName = formSelezioneFirma.getSelectedSignField();
				// annullamento dell'operazione da parte dell'utente
				if (signName == null)
					throw new UserAbortException();
			}
		} catch (Exception ex) {
			// The catch-all would otherwise turn a user cancel into a null result, so the abort is
			// thrown again for the callers to tell the two apart.
			if (ex instanceof UserAbortException)
				throw new UserAbortException();

			signName = null;
			ex.printStackTrace(System.out);
		}
		return signName;
	}

	// ritorna 0 se non ci sono errori, 1 altrimenti
	private static int viewErrorMessages(
			ArrayList<AbstractMap.SimpleEntry<File, String>> errorMesasges) {
		// Builds one dialog from "type;message" entries. "ok" entries are listed first; if any
		// entry is not ok, a second section lists those. Any "error" sets the result to 1 and uses
		// the error icon, while other types are listed but keep 0. Example: ok, warn, error gives
		// both sections and returns 1. An empty list shows nothing and returns 0.
		int returnCode = 0;
		int fileOK = 0;
		StringBuilder buildErrorsString = new StringBuilder(
				"Operazione completata.\n\n");

		// Each value is split on ';'; the first token is the type and the second the text shown,
		// so every entry needs both parts.
		for (int i = 0; i < errorMesasges.size(); i++) {
			AbstractMap.SimpleEntry<File, String> errorItem = errorMesasges.get(i);
			StringTokenizer tok = new StringTokenizer(errorItem.getValue(), ";");

			String errorType = tok.nextToken();
			// messaggio di esito positivo
			if (errorType.equalsIgnoreCase("ok")) {
				fileOK++;

				String errorMessage = tok.nextToken();

				buildErrorsString.append("File: \""
						+ errorItem.getKey().getName() + "\": " + errorMessage
						+ ".\n");
			}
		}

		// The second section appears only when fewer entries were ok than were collected.
		if (fileOK < errorMesasges.size()) {
			buildErrorsString.append("\nSono state rilevate"
					+ " le seguenti anomalie:\n\n");
			for (int i = 0; i < errorMesasges.size(); i++) {
				AbstractMap.SimpleEntry<File, String> errorItem = errorMesasges.get(i);
				StringTokenizer tok = new StringTokenizer(errorItem.getValue(),
						";");

				// The result becomes 1 at the first "error" and stays 1 for the rest of the loop.
				String errorType = tok.nextToken();
				// messaggio di errore
				if (errorType.equalsIgnoreCase("error") && (returnCode == 0))
					returnCode = 1;
				if (!errorType.equalsIgnoreCase("ok")) {
					String errorMessage = tok.nextToken();

					buildErrorsString.append("File: \""
							+ errorItem.getKey().getName() + "\": "
							+ errorMessage + ".\n");
				}
			}
		}

		if (!errorMesasges.isEmpty())
			JOptionPane
					.showMessageDialog(null, buildErrorsString,
							"Errori e avvertimenti",
							(returnCode == 0 ? JOptionPane.INFORMATION_MESSAGE
									: JOptionPane.ERROR_MESSAGE));
		return returnCode;
	}

	/**
	 * Replaces the default hostname verifier and SSL socket factory of HttpsURLConnection for the
	 * whole JVM, so the settings affect every later connection of that kind. It then builds an
	 * Apache HttpClient whose https scheme on port 8443 uses an allow-all hostname verifier.
	 */
	private static void trustAllHostNameAndCertificate()
			throws NoSuchAlgorithmException, KeyManagementException {

		HttpsURLConnection
				.setDefaultHostnameVerifier(new HostnameVerifier() {

					@Override
					public boolean verify(String hostname, SSLSession session) {
						// In standalone mode the expected name is the requested name itself, so
						// the comparison below always succeeds.
						String currentHostname = hostname;
						if (ConverterAndSignerMain.configurationParams.isAnApplet)
							currentHostname = ConverterAndSignerMain.DownloadFilesServiceURL
									.split(":")[1].replace("//", "");
						// localhost or the expected host is accepted; any other name is refused.
						if (hostname.equals("localhost")
								|| hostname.equals(currentHostname))
							return true;
						return false;
					}
				});

		// Create a trust manager that does not validate certificate chains
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {

			// The trust manager below performs no checks on client or server certificate chains.
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			@Override
			public void checkClientTrusted(X509Certificate[] certs,
					String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certs,
					String authType) {
			}
		} };

		// Install the all-trusting trust manager
		SSLContext sc = SSLContext.getInstance("SSL");

		// The context uses the trust manager above with a fresh SecureRandom, and its socket
		// factory becomes the default for every later HttpsURLConnection.
		sc.init(null, trustAllCerts, new SecureRandom());
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

		// The Apache client is set up with an allow-all hostname verifier and an https scheme on
		// port 8443, through a single-connection manager.
		X509HostnameVerifier verifier = SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;

		HttpClient client = new DefaultHttpClient();

		SchemeRegistry registry = new SchemeRegistry();
		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		socketFactory.setHostnameVerifier(verifier);
		registry.register(new Scheme("https", socketFactory, 8443));
		SingleClientConnManager mgr = new SingleClientConnManager(
				client.getParams(), registry);
		new DefaultHttpClient(mgr, client.getParams());
	}

	// ritorna la posizione di un parametro da linea di comando in un array di
	// parametri
	// se non trovato ritorna -1, altrimenti ritorna la posizione nell'arrey
	private static int findParameter(String value, String[] paramArray) {
		// Matches ignoring case and returns the index of the first match, or -1 when absent; main
		// adds 1 to this result to reach an option's value.
		int result = -1;
		for (int i = 0; i < paramArray.length; i++)
			if (paramArray[i].equalsIgnoreCase(value)) {
				result = i;
				break;
			}

		return result;
	}

	// rimuove un parametro da linea di comando nell'arrey dei parametri
	private static String[] removeParameter(int pos, String[] args) {
		// Copies the elements before and after pos into an array one shorter: pos 1 in [a, b, c]
		// gives [a, c]. A pos past the last index returns the original array.
		String[] newArgs = new String[args.length - 1];
		if (pos > (args.length - 1))
			// parametro insensato
			return args;
		if (pos > 0)
			System.arraycopy(args, 0, newArgs, 0, pos);
		System.arraycopy(args, pos + 1, newArgs, pos, args.length - (pos + 1));

		return newArgs;
	}

	/**
	 * Prints the command-line help to the given stream and then calls terminateApplication(1),
	 * also when reached from the applet path.
	 */
	private static void usage(PrintStream out) {
		out.println("Opzioni da linea di comando: ");
		out.println("\nfile_eseguibile [-convertiebasta]/[testfirma] [file]");
		out.println("\n-convertiebasta: converte solo in pdf senza"
				+ " firmare il file");
		out.println("\n-testfirma: esegue una simulazione della firma,"
				+ " inserendone solo il campo vuoto");
		out.println("\nfile: indica il file/URL/Stringa da convertire/firmare."
				+ " Se non specificato ne sar\u221a\u2020 chiesta la selezione");
		out.println("\n-stringinput indica che l'input passato con"
				+ " il parametro \"file\" \u221a\u00ae una stringa");
		out.println("\n-outputtype pdf/p7m/all indica il tipo di output"
				+ " desiderato");

		UtilityFunctions.terminateApplication(1);
	}

	/**
	 * Points the root logger's file output to firmaSempliceWeb.log in the user home folder; if no
	 * FileAppender is configured, logging stays unchanged.
	 */
	private void setLogFile() {
		Enumeration<Appender> appenders = LogManager.getRootLogger()
				.getAllAppenders();
		FileAppender fileAppender = null;
		// When several FileAppenders exist, the last one found is the one redirected.
		while (appenders.hasMoreElements()) {
			Appender appender = appenders.nextElement();
			if (appender instanceof FileAppender)
				fileAppender = (FileAppender) appender;
		}
		// activateOptions applies the new file name to the appender.
		if (fileAppender != null) {
			fileAppender.setFile(System.getProperty("user.home")
					+ "/firmaSempliceWeb/firmaSempliceWeb.log");
			fileAppender.activateOptions();
		}
	}

}
