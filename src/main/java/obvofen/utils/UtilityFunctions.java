package obvofen.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.AbstractMap;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import obvofen.tools.HttpMultiParamRequestCreator;

/**
 * Functions shared by the whole program.
 */
public class UtilityFunctions {

	private static Logger logger = LoggerFactory
			.getLogger(UtilityFunctions.class);

	// file temporanei da cancellare alla fine del programma
	public static ArrayList<File> filesToDelete = new ArrayList<File>();

	public static void deleteTempFiles() {
		for (File file : filesToDelete)
			if (file.exists() && !file.delete())
				logger.warn("Impossibile cancellare il file temporaneo {}", file);
		filesToDelete.clear();
	}

	public static void deleteAllFilesInDirectory(File dir) {
		File[] files = dir.listFiles();
		if (files != null)
			for (File file : files)
				if (file.isFile())
					file.delete();
	}

	public static void terminateApplication(int code) {
		System.out.println("Uscita dal programma, codice: " + code);
		logger.info("Uscita dal programma, codice: " + code);
		System.exit(code);
	}

	public static void writeStringToFile(String path, String content)
			throws IOException {
		Writer writer = new OutputStreamWriter(new FileOutputStream(path),
				"UTF-8");
		writer.write(content);
		writer.close();
	}

	/**
	 * Returns a file in dir named name + ext, or, when that exists, name(n) +
	 * ext with the first free n: no file is ever overwritten.
	 */
	public static File getFreeFile(File dir, String name, String ext) {
		File file = new File(dir, name + ext);
		for (int i = 1; file.exists(); i++)
			file = new File(dir, name + "(" + i + ")" + ext);
		return file;
	}

	/**
	 * Reports an error: in batch as an "error;message" entry of errorMessages,
	 * otherwise in a dialog.
	 */
	public static void reportError(boolean batch,
			ArrayList<AbstractMap.SimpleEntry<File, String>> errorMessages,
			File file, String message, String title) {
		System.out.println(message);
		logger.error(message);
		if (batch)
			errorMessages.add(new AbstractMap.SimpleEntry<File, String>(file,
					"error;" + message));
		else
			JOptionPane.showMessageDialog(null, message, title,
					JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Sends a file to the server.
	 * 
	 * @return the URL where the server keeps the file, null on errors
	 */
	public static String sendToServer(File file, String url,
			String proxySettingsFile, MyProgressBar progressBar) {
		if (progressBar != null)
			progressBar.setTitle("Invio al server...Attendi");
		System.out.println("Invio il file " + file.getName() + " a " + url);
		logger.info("Invio il file " + file.getName() + " a " + url);
		HttpMultiParamRequestCreator httpRequest = new HttpMultiParamRequestCreator(
				url, 20000);
		httpRequest.enableAutomaticProxyConnection(proxySettingsFile);
		httpRequest.addFileParam("file", file);
		HttpResponse response = httpRequest.executeRequest();
		try {
			if ((response == null)
					|| (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK))
				return null;
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent(), "UTF-8"));
			String serverFileURL = reader.readLine();
			reader.close();
			return serverFileURL;
		} catch (IOException ex) {
			ex.printStackTrace(System.out);
			logger.error("Errore nell'invio del file al server {}", ex);
			return null;
		} finally {
			httpRequest.shutDownConnection();
		}
	}

	/**
	 * Asks where to save a copy of the file and copies it there.
	 * 
	 * @param filesType
	 *            a description and an extension for each file type offered
	 */
	public static void saveFileAs(File file,
			ArrayList<AbstractMap.SimpleEntry<String, String>> filesType,
			String defaultName) {
		JFileChooser saveFileChooser = new JFileChooser();
		saveFileChooser.setDialogTitle("Salva una copia...");
		saveFileChooser.setAcceptAllFileFilterUsed(false);
		for (AbstractMap.SimpleEntry<String, String> fileType : filesType)
			saveFileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
					fileType.getKey(), fileType.getValue()));
		saveFileChooser.setSelectedFile(new File(defaultName));
		if (saveFileChooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION)
			return;
		File destination = saveFileChooser.getSelectedFile();
		try {
			Files.copy(file.toPath(), destination.toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			System.out.println("Copia salvata in: " + destination);
			logger.info("Copia salvata in: " + destination);
		} catch (IOException ex) {
			ex.printStackTrace(System.out);
			JOptionPane.showMessageDialog(null, "Impossibile salvare il file "
					+ destination.getName() + ".", "Errore salvataggio",
					JOptionPane.ERROR_MESSAGE);
			logger.error("Impossibile salvare il file {} {}",
					destination.getName(), ex);
		}
	}
}
