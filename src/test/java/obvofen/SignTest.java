/*
 * Exercises PDF signing: a PIN retry, a text file signed with time stamping turned off, the
 * -testfirma mode, one PIN for a whole folder, the trusted-only certificate setting and a
 * malformed signature position. Each test begins with reset, then changes settings through config
 * and registers the prompts it expects before calling run. Results are checked with verifyPdf and
 * with Signer's lists of signed and blank signature fields.
 */
package obvofen;

import static obvofen.Harness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Signing with the smart card, PDF output. */
class SignTest {

	@BeforeAll
	static void startServer() throws Exception {
		start();
	}

	@BeforeEach
	void defaults() throws Exception {
		reset();
	}

	/**
	 * The certificate and PIN prompts shared by the tests that choose the holder themselves.
	 */
	static void chooseHolderAndPin() {
		answer("Scegli il certificato con cui firmare", choose("MARIO ROSSI", "OK"));
		answer("Inserisci il PIN della smart card", type(PIN, "OK"));
	}

	@Test
	void signsAPdfAskingThePinAgainWhenWrong() throws Exception {
		File input = pdf("firma/contratto.pdf", "Contratto");
		answer("Scegli il certificato con cui firmare", choose("MARIO ROSSI", "OK"));
		// A wrong PIN first; the test expects a retry prompt, and the correct PIN given there must
		// complete the signature.
		answer("Inserisci il PIN della smart card", type("0000", "OK"));
		answer("PIN errato, riprova", type(PIN, "OK"));
		answer("Il documento firmato \u221a\u00ae: contratto_firmato.pdf", click("No"));
		run(input.getPath());
		File signed = new File(input.getParentFile(), "contratto_firmato.pdf");
		assertEquals("[MARIO ROSSI]", verifyPdf(signed, true).stream().map(Harness::commonName).toList().toString());
		// The signature goes into a field named Firma, and the input keeps no signed field, so
		// signing writes a separate file.
		assertEquals(Arrays.asList("Firma"), Signer.getSignedFields(signed));
		assertTrue(Signer.getSignedFields(input).isEmpty());
	}

	@Test
	void signsATextFileWithoutTimeStampAndOpensIt() throws Exception {
		// An empty TimeStampServer setting; verifyPdf below is then called with false, unlike the
		// tests that keep the time stamp server.
		config("TimeStampServer", "");
		chooseHolderAndPin();
		answer("Il documento firmato \u221a\u00ae: nota_firmato.pdf", click("Yes"));
		run(file("testo/nota.txt", "Nota da firmare").getPath());
		// Answering Yes leads to the result being opened, and the path from opened() must be the
		// _firmato PDF beside the text file.
		File signed = new File(opened());
		assertEquals(new File(work, "testo/nota_firmato.pdf"), signed);
		assertEquals(1, verifyPdf(signed, false).size());
		// Conversion must leave no intermediate nota.pdf next to the input.
		assertTrue(!new File(work, "testo/nota.pdf").exists());
	}

	@Test
	void testSignatureAddsOnlyAnEmptyField() throws Exception {
		File input = pdf("prova/modulo.pdf", "Modulo");
		// Only the final prompt is answered: this mode is expected to ask for no certificate or
		// PIN.
		answer("Il documento firmato", click("No"));
		run("-testfirma", input.getPath());
		File result = new File(input.getParentFile(), "modulo_testfirma.pdf");
		assertEquals(Arrays.asList("Firma"), Signer.getBlankSignatureFields(result));
		assertTrue(Signer.getSignedFields(result).isEmpty());
	}

	@Test
	void signsAFolderWithOnePinEntry() throws Exception {
		pdf("lotto/primo.pdf", "Primo");
		file("lotto/secondo.txt", "Secondo");
		chooseHolderAndPin();
		answer("Operazione completata", click("OK"));
		run(new File(work, "lotto").getPath());
		// One certificate choice and one PIN must cover both files; the report is taken from the
		// third entry of seen.
		assertTrue(seen.get(2).contains("File: \"primo.pdf\": File firmato correttamente."), seen.get(2));
		assertTrue(seen.get(2).contains("File: \"secondo.txt\": File firmato correttamente."), seen.get(2));
		assertEquals(1, verifyPdf(new File(work, "lotto/primo_firmato.pdf"), true).size());
		assertEquals(1, verifyPdf(new File(work, "lotto/secondo_firmato.pdf"), true).size());

		// A folder whose only file has an unsupported extension; the check expects two entries in
		// seen, where the run above read its report from the third.
		file("niente/nota.odt_non_supportato", "ignorato");
		chooseHolderAndPin();
		run(new File(work, "niente").getPath());
		assertEquals(2, seen.size(), seen.toString());
	}

	@Test
	void keepsOnlyTrustedCertificatesWhenAsked() throws Exception {
		// With EnableNotTrustedCertificateSign false, no certificate choice is answered, and the
		// single remaining holder must be the signer.
		config("EnableNotTrustedCertificateSign", "false");
		answer("Inserisci il PIN della smart card", type(PIN, "OK"));
		answer("Il documento firmato", click("No"));
		run(pdf("fidato/atto.pdf", "Atto").getPath());
		assertEquals("MARIO ROSSI", commonName(verifyPdf(new File(work, "fidato/atto_firmato.pdf"), true).get(0)));
	}

	@Test
	void malformedSignPositionIsReported() throws Exception {
		// A non-numeric first coordinate; the run must end with exit code 1 after an error prompt
		// that quotes the value.
		config("signPosition", "n;350;50");
		answer("Coordinate \"signPosition\" nel file \"config.properties errate\": n;350;50", click("OK"));
		assertEquals(1, run(pdf("errore/atto.pdf", "Atto").getPath()));
	}
}
