/*
 * Checks the p7m and all output types: each test creates input files, lays out the expected
 * prompts with sign or by hand, runs with an -outputtype argument, then reads the produced
 * envelopes with CMSSignedData. The checks compare the envelope's attached content with the
 * expected bytes and the signers' common names with the expected list. start is called once before
 * the tests. Signing an existing .p7m is expected to add a signer next to the first one while
 * keeping the first file's bytes as content.
 */
package obvofen;

import static obvofen.Harness.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Collectors;

import org.bouncycastle.cms.CMSSignedData;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** P7M output. */
class P7MTest {

	@BeforeAll
	static void startServer() throws Exception {
		start();
	}

	/**
	 * Registers the three prompts of one signature (certificate, PIN, final notice), then calls
	 * run last. The output name is checked only through the final prompt's text, and that prompt
	 * is answered No so nothing is opened.
	 */
	static void sign(String certificate, String result, String... args) {
		answer("Scegli il certificato con cui firmare", choose(certificate, "OK"));
		answer("Inserisci il PIN della smart card", type(PIN, "OK"));
		answer("Il documento firmato \u221a\u00ae: " + result, click("No"));
		run(args);
	}

	/**
	 * Reads the envelope, passes it to verify with true, and joins the common names of the
	 * returned list with commas and no spaces, so two signers give "A,B" in the list's order.
	 */
	static String signers(File p7m) throws Exception {
		return verify(new CMSSignedData(Files.readAllBytes(p7m.toPath())), true).stream().map(Harness::commonName)
				.collect(Collectors.joining(","));
	}

	@Test
	void envelopesAFileAsItIsThenAddsASecondSigner() throws Exception {
		File input = file("busta/relazione.txt", "Relazione annuale");
		sign("MARIO ROSSI", "relazione.txt.p7m", "-outputtype", "p7m", input.getPath());
		File p7m = new File(input.getParentFile(), "relazione.txt.p7m");
		CMSSignedData signedData = new CMSSignedData(Files.readAllBytes(p7m.toPath()));
		// The envelope is attached: its signed content is the input's exact bytes, not a PDF
		// conversion of them.
		assertArrayEquals(Files.readAllBytes(input.toPath()), (byte[]) signedData.getSignedContent().getContent());
		assertEquals("MARIO ROSSI", signers(p7m));

		// Re-signing the .p7m writes a new file with (1) before the extension instead of
		// overwriting it, and both signers must be in that new envelope.
		sign("GIUSEPPE VERDI", "relazione.txt(1).p7m", "-outputtype", "p7m", p7m.getPath());
		File twice = new File(input.getParentFile(), "relazione.txt(1).p7m");
		assertEquals("MARIO ROSSI,GIUSEPPE VERDI", signers(twice));
		// The content of the counter-signed envelope is still the original text, not the first
		// envelope wrapped inside a second one.
		assertArrayEquals(Files.readAllBytes(input.toPath()),
				(byte[]) new CMSSignedData(Files.readAllBytes(twice.toPath())).getSignedContent().getContent());
	}

	@Test
	void allGivesTheSignedPdfAndItsEnvelope() throws Exception {
		File input = file("tutti/verbale.txt", "Verbale");
		sign("MARIO ROSSI", "verbale_firmato.pdf.p7m", "-outputtype", "all", input.getPath());
		File pdf = new File(input.getParentFile(), "verbale_firmato.pdf");
		// With all, both the signed PDF and its envelope remain, and the envelope's content must
		// be that PDF byte for byte.
		assertEquals(1, verifyPdf(pdf, true).size());
		File p7m = new File(input.getParentFile(), "verbale_firmato.pdf.p7m");
		assertEquals("MARIO ROSSI", signers(p7m));
		assertArrayEquals(Files.readAllBytes(pdf.toPath()),
				(byte[]) new CMSSignedData(Files.readAllBytes(p7m.toPath())).getSignedContent().getContent());
	}

	@Test
	void signsEveryFileOfAFolderIncludingEnvelopes() throws Exception {
		File elsewhere = file("altrove/y.txt", "Y");
		sign("MARIO ROSSI", "y.txt.p7m", "-outputtype", "p7m", elsewhere.getPath());
		File folder = new File(work, "buste");
		file("buste/x.txt", "X");
		// The envelope is made elsewhere and moved in, so the folder run finds one plain file and
		// one existing .p7m.
		Files.move(new File(elsewhere.getParentFile(), "y.txt.p7m").toPath(), new File(folder, "y.txt.p7m").toPath());
		answer("Scegli il certificato con cui firmare", choose("MARIO ROSSI", "OK"));
		answer("Inserisci il PIN della smart card", type(PIN, "OK"));
		answer("Operazione completata", click("OK"));
		run("-outputtype", "p7m", folder.getPath());
		// The third entry of seen is read as the folder report, and both files must be listed as
		// signed.
		assertTrue(seen.get(2).contains("File: \"x.txt\": File firmato correttamente."), seen.get(2));
		assertTrue(seen.get(2).contains("File: \"y.txt.p7m\": File firmato correttamente."), seen.get(2));
		assertEquals("MARIO ROSSI", signers(new File(folder, "x.txt.p7m")));
		// The existing envelope gets a second signature by the same holder under a (1) name, so
		// the name appears twice.
		assertEquals("MARIO ROSSI,MARIO ROSSI", signers(new File(folder, "y.txt(1).p7m")));
	}
}
