/*
 * Tests signature models through Harness.run, with the server's GetModels service enabled once for
 * the class. A model page with named signature fields is added to a PDF, and later runs offer only
 * the fields still unsigned. Each test queues its dialogs in the order the program shows them,
 * then checks the result with Signer's readers for the model page name, signed fields and blank
 * fields, and with verifyPdf.
 */
package obvofen;

import static obvofen.Harness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Signature models. */
class ModelTest {

	@BeforeAll
	static void startServer() throws Exception {
		start();
		// Set after start, whose reset leaves the service name empty, so models are offered in
		// this class only.
		config("GetModelsServiceName", "GetModels");
	}

	/**
	 * Dialogs shared by every signing: the certificate choice, the PIN, and the final prompt
	 * naming the output file, answered No.
	 */
	static void cardAndPin(String result) {
		answer("Scegli il certificato con cui firmare", choose("MARIO ROSSI", "OK"));
		answer("Inserisci il PIN della smart card", type(PIN, "OK"));
		answer("Il documento firmato \u221a\u00ae: " + result, click("No"));
	}

	@Test
	void eachSignerIsOfferedTheFieldsStillUnsigned() throws Exception {
		File input = pdf("modello/riunione.pdf", "Verbale della riunione del consiglio");
		answer("Seleziona il modello del documento", choose("Verbale di riunione", "Conferma"));
		answer("Seleziona il campo da firmare", choose("Il Presidente", "Firma"));
		cardAndPin("riunione_firmato.pdf");
		run(input.getPath());
		File first = new File(input.getParentFile(), "riunione_firmato.pdf");
		assertEquals("verbale.pdf", Signer.getModelPageName(first));
		assertEquals(Arrays.asList("Presidente"), Signer.getSignedFields(first));
		assertEquals(Arrays.asList("Segretario"), Signer.getBlankSignatureFields(first));
		// The input page plus the added model page.
		assertEquals(2, new com.lowagie.text.pdf.PdfReader(first.getPath()).getNumberOfPages());

		// With a single blank field left, it is offered by a yes/no question instead of the field
		// list.
		answer("Firmare come Il Segretario ?", click("Yes"));
		cardAndPin("riunione_firmato_firmato.pdf");
		run(first.getPath());
		File second = new File(input.getParentFile(), "riunione_firmato_firmato.pdf");
		// Both signatures verify, each timestamped, and the last one covers the whole file.
		assertEquals(2, verifyPdf(second, true).size());
		assertEquals(Arrays.asList("Presidente", "Segretario"), Signer.getSignedFields(second));

		answer("tutti i campi risultano gi\u221a\u2020 firmati", click("OK"));
		answer("Operazione annullata", click("OK"));
		// With no blank field left the program stops, and run returns exit code 0.
		assertEquals(0, run(second.getPath()));
	}

	@Test
	void cancellingTheModelListEndsTheOperation() throws Exception {
		answer("Seleziona il modello del documento", click("Annulla"));
		answer("Operazione annullata", click("OK"));
		// Cancelling the model list also exits with code 0.
		assertEquals(0, run(pdf("annulla/atto.pdf", "Atto").getPath()));
	}

	@Test
	void aFolderFileWithAModelPageIsOfferedItsBlankFieldsByName() throws Exception {
		File folder = new File(work, "cartella_modelli");
		File input = pdf("cartella_modelli/delibera.pdf", "Delibera");
		answer("Seleziona il modello del documento", choose("Verbale di riunione", "Conferma"));
		answer("Seleziona il campo da firmare", choose("Il Segretario", "Firma"));
		cardAndPin("delibera_firmato.pdf");
		run(input.getPath());
		// Only the signed copy stays in the folder, so the folder run signs just that file.
		input.delete();

		// The folder run still asks for a model; Nessun modello adds none, and the remaining blank
		// field is offered by name.
		answer("Seleziona il modello del documento", choose("Nessun modello", "Conferma"));
		answer("Scegli il certificato con cui firmare", choose("MARIO ROSSI", "OK"));
		answer("Inserisci il PIN della smart card", type(PIN, "OK"));
		answer("Firmare il campo: Presidente ?", click("Yes"));
		answer("Operazione completata", click("OK"));
		run(folder.getPath());
		// Signing the signed copy appends the suffix again.
		assertEquals(2, verifyPdf(new File(folder, "delibera_firmato_firmato.pdf"), true).size());
	}

	@Test
	void aModelChosenForAFolderIsAddedToEachFile() throws Exception {
		pdf("lotto_modello/uno.pdf", "Uno");
		pdf("lotto_modello/due.pdf", "Due");
		// One model and field choice serve every file in the folder, and the certificate and PIN
		// are each asked once, as the single queued answers prove.
		answer("Seleziona il modello del documento", choose("Verbale di riunione", "Conferma"));
		answer("Seleziona il campo da firmare", choose("Il Presidente", "Firma"));
		answer("Scegli il certificato con cui firmare", choose("MARIO ROSSI", "OK"));
		answer("Inserisci il PIN della smart card", type(PIN, "OK"));
		answer("Operazione completata", click("OK"));
		run(new File(work, "lotto_modello").getPath());
		for (String name : new String[] { "uno_firmato.pdf", "due_firmato.pdf" }) {
			File signed = new File(work, "lotto_modello/" + name);
			assertEquals(Arrays.asList("Presidente"), Signer.getSignedFields(signed));
			assertEquals("verbale.pdf", Signer.getModelPageName(signed));
			assertEquals(1, verifyPdf(signed, true).size());
		}
	}
}
