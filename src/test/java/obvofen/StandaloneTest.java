/*
 * Covers the program apart from signing: the update offer when the server reports a newer version,
 * choosing the input through dialogs, converting a file, a URL and a string with -convertiebasta,
 * folder reports, the proxy fallback, https, and the usage text. Tests assert run's exit code (0,
 * 1 or -1 in the cases here) and test outputs with isPdf. The newer version is set through the
 * stubs.version property, which StandInServer's GetClientLastVersion reads on every request, so it
 * is cleared in finally before later tests run.
 */
package obvofen;

import static obvofen.Harness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import obvofen.utils.UtilityFunctions;

/** Start-up, input choice, conversion and network. */
class StandaloneTest {

	@BeforeAll
	static void startServer() throws Exception {
		start();
	}

	@BeforeEach
	void defaults() throws Exception {
		reset();
	}

	static boolean isPdf(File file) throws Exception {
		// ISO-8859-1 maps each byte to exactly one char, so the %PDF- header is compared byte for
		// byte. A folder or a missing file gives false before anything is read.
		return file.isFile() && new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").startsWith("%PDF-");
	}

	@Test
	void newerVersionOnTheServerIsOfferedAndOpened() throws Exception {
		System.setProperty("stubs.version", "2.0");
		try {
			answer("Versione trovata: 2.0", click("Yes"));
			assertEquals(0, run("-convertiebasta"));
		} finally {
			System.clearProperty("stubs.version");
		}
		// Accepting the offer is expected to open the jar's address on the local server.
		assertEquals("start http://localhost:" + port + "/firmaSemplice.jar", opened());
	}

	@Test
	void noFileNamedAsksForALocalFileOrARemoteOne() throws Exception {
		File chosen = file("scelta/nota.txt", "Nota scelta dal selettore");
		answer("Scegli la sorgente dell'input", click("File/cartella locale"));
		answer("[Seleziona]", pick(chosen));
		answer("Il documento convertito", click("No"));
		// The chosen local file is converted and the result is not opened; run returns -1 in this
		// case, and the PDF is written beside the chosen file.
		assertEquals(-1, run("-convertiebasta"));
		assertTrue(isPdf(new File(chosen.getParentFile(), "nota.pdf")));

		answer("Scegli la sorgente dell'input", click("File remoto"));
		// No such file exists under stored/, so the server answers 404; two error prompts follow
		// and the exit code is 1.
		answer("Inserisci l'indirizzo", type("http://localhost:" + port + "/stored/manca.txt", "OK"));
		answer("Impossibile scaricare il file", click("OK"));
		answer("Documento non convertito", click("OK"));
		assertEquals(1, run("-convertiebasta"));

		answer("Scegli la sorgente dell'input", click("Esci"));
		// With no arguments at all, choosing Esci in the source prompt ends with 0.
		assertEquals(0, run());
	}

	@Test
	void convertsAFileAnUrlAndAString() throws Exception {
		File local = file("lettera.txt", "Gentile cliente,");
		answer("Il documento convertito \u221a\u00ae: lettera.pdf", click("Yes"));
		run("-convertiebasta", local.getPath());
		assertTrue(isPdf(new File(opened())));
		// Conversion writes a new PDF and leaves the text input in place.
		assertTrue(local.isFile());

		// The text is uploaded to ReceiveSignedFile, whose reply is a stored/ address that serves
		// as the input URL; here the URL comes before the option.
		String url = UtilityFunctions.sendToServer(file("remoto.txt", "Documento remoto"),
				"http://localhost:" + port + "/ReceiveSignedFile", null, null);
		answer("Il documento convertito", click("Yes"));
		run(url, "-convertiebasta");
		File fromUrl = new File(opened());
		// The server stores the upload under a signed_ prefix and a number before _remoto.txt, so
		// only the end of the PDF name is checked.
		assertTrue(fromUrl.getName().endsWith("remoto.pdf") && isPdf(fromUrl));

		answer("Il documento convertito", click("Yes"));
		// The last argument is HTML text rather than a path; the result's name must match
		// temp_string_input_file.pdf or a numbered form such as temp_string_input_file(2).pdf.
		run("-stringinput", "-convertiebasta", "<html><body><p>Testo della pagina</p></body></html>");
		File fromString = new File(opened());
		assertTrue(fromString.getName().matches("temp_string_input_file(\\(\\d+\\))?\\.pdf"), fromString.getName());
		assertTrue(isPdf(fromString));
	}

	@Test
	void convertsAFolderAndReportsEachFile() throws Exception {
		file("cartella/uno.txt", "primo");
		file("cartella/due.odt_non_supportato", "ignorato");
		// An .xlsx holding a few bytes that are not a valid spreadsheet, so the server cannot
		// convert it and the folder report lists an anomaly.
		Files.write(file("cartella/rotto.xlsx", "").toPath(), "PK\3\4rotto".getBytes("ISO-8859-1"));
		answer("Sono state rilevate le seguenti anomalie", click("OK"));
		run("-convertiebasta", new File(work, "cartella").getPath());
		// The report is the first entry of seen because conversion asks for no certificate or PIN.
		String report = seen.get(0);
		assertTrue(report.contains("File: \"uno.txt\": File convertito correttamente."), report);
		assertTrue(report.contains("File: \"rotto.xlsx\": Il server non ha convertito il file \"rotto.xlsx\""), report);
		// Unsupported files are skipped without any line in the report.
		assertTrue(!report.contains("due.odt"), report);
		assertTrue(isPdf(new File(work, "cartella/uno.pdf")));

		file("niente/due.odt_non_supportato", "ignorato");
		run("-convertiebasta", new File(work, "niente").getPath());
		// A folder with nothing to convert must show no prompt at all.
		assertTrue(seen.isEmpty(), seen.toString());
	}

	@Test
	void usesTheProxyWhenTheServerDoesNotAnswerAndTrustsSelfSignedHttps() throws Exception {
		// The service URL points to a free port where nothing listens, and
		// proxy_settings.properties names the local server as proxy. StandInServer's handler takes
		// the service from the URI path, which is the same for a proxied absolute URI.
		config("WebServiceURL", "http://localhost:" + freePort() + "/");
		Files.write(new File(appDir, "proxy_settings.properties").toPath(),
				("ProxyHost=localhost\nProxyPort=" + port + "\n").getBytes());
		answer("Il documento convertito", click("No"));
		run("-convertiebasta", file("proxy/via.txt", "via proxy").getPath());
		assertTrue(isPdf(new File(work, "proxy/via.pdf")));

		// With TryProxyOnConnectionFailure false, the test expects the unreachable server to end
		// the run with code 1 instead of the proxy being tried.
		config("TryProxyOnConnectionFailure", "false");
		answer("Impossibile connettersi al server di conversione", click("OK"));
		answer("Documento non convertito", click("OK"));
		assertEquals(1, run("-convertiebasta", file("proxy/senza.txt", "senza proxy").getPath()));

		reset();
		// The server's https certificate is self-signed, and TrustAllCertificate true is set for
		// this connection.
		config("WebServiceURL", "https://localhost:" + httpsPort + "/", "TrustAllCertificate", "true");
		answer("Il documento convertito", click("No"));
		run("-convertiebasta", file("https/sicuro.txt", "via https").getPath());
		assertTrue(isPdf(new File(work, "https/sicuro.pdf")));
	}

	@Test
	void wrongArgumentsPrintTheUsage() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			// Three positional arguments are too many. System.out is swapped to capture the usage
			// and restored in finally, even if the assertion fails.
			assertEquals(1, run("uno", "due", "tre"));
		} finally {
			System.setOut(console);
		}
		assertTrue(out.toString().contains("troppi parametri"));
		assertTrue(out.toString().contains("-outputtype pdf/p7m/all"));
	}
}
