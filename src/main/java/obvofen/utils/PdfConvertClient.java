/*
 * Converts a file, or a file downloaded from a URL, to PDF by posting it to the conversion service
 * and saving the returned body. convert(URL) chains download and convert(File). Connection and
 * status errors go through UtilityFunctions.reportError and make the method return null; in batch
 * mode that appends to the caller's errorMessages, otherwise it shows a dialog. Downloaded files
 * are recorded in fileToDeleteList, which the getter hands out as the field itself, for the caller
 * to remove. A progress bar, when given, gets a title for each conversion.
 */
package obvofen.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Scanner;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import obvofen.tools.HttpMultiParamRequestCreator;

/**
 * Client of the conversion web service: turns a document into PDF. The result
 * goes beside the input, under the input's name with the extension .pdf; a PDF
 * input needs no conversion, a URL input is downloaded into the temporary
 * folder first.
 */
public class PdfConvertClient {

	private static Logger logger = LoggerFactory
			.getLogger(PdfConvertClient.class);

	private String serviceURL;
	private File tempDir;
	private String proxySettingsFile;
	private MyProgressBar progressBar;
	/**
	 * Filled only by download, once a file has been fully saved.
	 */
	private ArrayList<File> fileToDeleteList = new ArrayList<File>();

	public PdfConvertClient(String serviceURL, File tempDir,
			String proxySettingsFile) {
		this(serviceURL, tempDir, proxySettingsFile, null);
	}

	public PdfConvertClient(String serviceURL, File tempDir,
			String proxySettingsFile, MyProgressBar progressBar) {
		this.serviceURL = serviceURL;
		this.tempDir = tempDir;
		this.proxySettingsFile = proxySettingsFile;
		this.progressBar = progressBar;
	}

	public ArrayList<File> getFileToDeleteList() {
		return this.fileToDeleteList;
	}

	/**
	 * Downloads the file at url into the temporary folder.
	 * 
	 * @return the downloaded file, null on errors
	 */
	public File download(URL url, boolean batch,
			ArrayList<AbstractMap.SimpleEntry<File, String>> errorMessages)
			throws IOException {
		// The last path segment names the file, e.g. a path /docs/a.doc gives a.doc; an empty path
		// or / gives an empty name and falls back to download. An existing file of that name in
		// tempDir is overwritten.
		String name = new File(url.getPath()).getName();
		File downloadedFile = new File(this.tempDir, name.equals("") ? "download"
				: name);
		System.out.println("Scarico il file: " + url);
		logger.info("Scarico il file: " + url);
		try {
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				UtilityFunctions.reportError(batch, errorMessages,
						downloadedFile, "Impossibile scaricare il file \"" + url
								+ "\": " + connection.getResponseCode() + " "
								+ connection.getResponseMessage(),
						"Errore download");
				return null;
			}
			this.save(connection.getInputStream(), downloadedFile);
		} catch (IOException ex) {
			ex.printStackTrace(System.out);
			UtilityFunctions.reportError(batch, errorMessages, downloadedFile,
					"Impossibile scaricare il file \"" + url + "\"",
					"Errore download");
			return null;
		}
		this.fileToDeleteList.add(downloadedFile);
		return downloadedFile;
	}

	public File convert(URL url, boolean batch,
			ArrayList<AbstractMap.SimpleEntry<File, String>> errorMessages)
			throws IOException {
		File downloadedFile = this.download(url, batch, errorMessages);
		if (downloadedFile == null)
			return null;
		return this.convert(downloadedFile, batch, errorMessages);
	}

	/**
	 * @return the PDF file, null when the document is not converted
	 */
	public File convert(File inputFile, boolean batch,
			ArrayList<AbstractMap.SimpleEntry<File, String>> errorMessages)
			throws IOException {
		String name = inputFile.getName();
		// The check ignores case, so a.PDF is returned as it is without contacting the service; a
		// name with no dot always goes to the service.
		int extPos = name.lastIndexOf(".");
		if ((extPos != -1)
				&& name.substring(extPos + 1).equalsIgnoreCase("pdf"))
			return inputFile;

		if (this.progressBar != null)
			this.progressBar.setTitle("Conversione di " + name
					+ " in corso...Attendi");
		System.out.println("Converto il file: " + inputFile.getAbsolutePath());
		logger.info("Converto il file: " + inputFile.getAbsolutePath());

		HttpMultiParamRequestCreator httpRequest = new HttpMultiParamRequestCreator(
				this.serviceURL, 120000);
		httpRequest.enableAutomaticProxyConnection(this.proxySettingsFile);
		httpRequest.addFileParam("file", inputFile);
		HttpResponse response = httpRequest.executeRequest();
		try {
			if (response == null) {
				UtilityFunctions.reportError(batch, errorMessages, inputFile,
						"Impossibile connettersi al server di conversione all'indirizzo: \""
								+ this.serviceURL + "\"", "Errore connessione");
				return null;
			}
			InputStream content = response.getEntity().getContent();
			if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
				// The \\A delimiter makes next() return the whole body as one token; an empty body
				// falls back to the status line in the message.
				Scanner scanner = new Scanner(content, "UTF-8").useDelimiter("\\A");
				UtilityFunctions.reportError(batch, errorMessages, inputFile,
						"Il server non ha convertito il file \"" + name + "\": "
								+ (scanner.hasNext() ? scanner.next().trim()
										: response.getStatusLine()),
						"Errore conversione");
				return null;
			}
			// The output goes beside the input with its extension replaced: report.docx gives
			// report.pdf, or report(1).pdf if that file exists. A name without a dot keeps the
			// whole name plus .pdf.
			File convertedFile = UtilityFunctions.getFreeFile(
					inputFile.getAbsoluteFile().getParentFile(),
					extPos == -1 ? name : name.substring(0, extPos), ".pdf");
			this.save(content, convertedFile);
			System.out.println("File convertito: " + convertedFile);
			logger.info("File convertito: " + convertedFile);
			return convertedFile;
		} finally {
			// Runs after save has read the whole body, since closing the client ends the response
			// stream; it also runs on the error returns.
			httpRequest.shutDownConnection();
		}
	}

	private void save(InputStream in, File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		// Copies in 4096-byte chunks until read returns -1, then closes both streams.
		byte[] readData = new byte[4096];
		int readBytes;
		while ((readBytes = in.read(readData)) != -1)
			out.write(readData, 0, readBytes);
		out.close();
		in.close();
	}
}
