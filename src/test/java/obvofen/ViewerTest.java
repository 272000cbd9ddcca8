/*
 * Checks the internal viewer turned on with UseInternalViewer. A viewer is identified by a row of
 * the form name;signature status;certificate status;message, the form in which StandInServer's
 * VerifySignatures reports each signature. signAndView signs a new PDF and closes the viewer with
 * Escape, adding to failures if the window is still showing.
 */
package obvofen;

import static obvofen.Harness.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Internal viewer and the signatures' status. */
class ViewerTest {

	@BeforeAll
	static void startServer() throws Exception {
		start();
	}

	@BeforeEach
	void viewer() throws Exception {
		reset();
		config("UseInternalViewer", "true");
	}

	static int signAndView(String certificate, String name, String status) throws Exception {
		answer("Scegli il certificato con cui firmare", choose(certificate, "OK"));
		answer("Inserisci il PIN della smart card", type(PIN, "OK"));
		answer(status, dialog -> { // Escape, sent to the window's focus owner, closes it
			Window window = (Window) dialog;
			// A window with no focused component receives the key itself.
			Component owner = window.getFocusOwner() == null ? window : window.getFocusOwner();
			owner.dispatchEvent(new KeyEvent(owner, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
					KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
			if (window.isShowing())
				failures.add("Esc non chiude: " + owner);
			close().accept(dialog);
		});
		return run(pdf("viewer/" + name + ".pdf", "Documento").getPath());
	}

	@Test
	void showsAValidRowAndSavesACopy() throws Exception {
		File copy = new File(work, "copia.pdf");
		answer("Scegli il certificato con cui firmare", choose("MARIO ROSSI", "OK"));
		answer("Inserisci il PIN della smart card", type(PIN, "OK"));
		answer("Firma;VALID;VALID;Firma valida di MARIO ROSSI", dialog -> {
			// The copy is saved before the viewer closes, and it must equal the signed PDF byte
			// for byte.
			click("Salva una copia...").accept(dialog);
			close().accept(dialog);
		});
		answer("[Save]", pick(copy));
		assertEquals(0, run(pdf("viewer/valido.pdf", "Documento").getPath()));
		assertArrayEquals(Files.readAllBytes(new File(work, "viewer/valido_firmato.pdf").toPath()),
				Files.readAllBytes(copy.toPath()));
	}

	@Test
	void anUntrustedCertificateOrNoAnswerIsNotValid() throws Exception {
		// The second holder's signature is expected to be intact (VALID) while its certificate is
		// UNTRUSTED; closing the viewer still gives exit code 0.
		assertEquals(0, signAndView("GIUSEPPE VERDI", "verdi", "Firma;VALID;UNTRUSTED;Certificato di GIUSEPPE VERDI"));
		// The server has no service by this name and answers 404, so both statuses are expected as
		// UNKNOWN while the exit code stays 0.
		config("VerifySignaturesServiceName", "Manca");
		assertEquals(0, signAndView("MARIO ROSSI", "ignoto", "Firma;UNKNOWN;UNKNOWN;Servizio di verifica non raggiungibile"));
	}
}
