/*
 * Collects text and file parts into one multipart builder, then posts them to a fixed URL through
 * executeRequest. Each attempt goes through execute, which closes any client left by an earlier
 * attempt and opens a new one, so httpClient holds at most one client at a time. A returned
 * response keeps that client open: callers read the response, then call shutDownConnection. The
 * request is first sent directly; it is sent once more through a proxy only when the direct try
 * gets no response and an enabled proxy settings file exists.
 */
package obvofen.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds and sends a multipart/form-data POST request. When a proxy settings
 * file is given (properties ProxyHost and ProxyPort), a request that gets no
 * direct answer is tried once more through that proxy.
 */
public class HttpMultiParamRequestCreator {

	private static Logger logger = LoggerFactory
			.getLogger(HttpMultiParamRequestCreator.class);

	private String url;
	/**
	 * In milliseconds, used for both the connect timeout and the socket (read) timeout.
	 */
	private int timeout;
	private String proxySettingsFile;
	private MultipartEntityBuilder entityBuilder;
	private CloseableHttpClient httpClient;

	public HttpMultiParamRequestCreator(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
		this.entityBuilder = MultipartEntityBuilder.create();
	}

	public void enableAutomaticProxyConnection(String proxySettingsFile) {
		this.proxySettingsFile = proxySettingsFile;
	}

	public void addStringParam(String name, String value)
			throws UnsupportedEncodingException {
		this.entityBuilder.addTextBody(name, value,
				ContentType.create("text/plain", Charset.forName("UTF-8")));
	}

	public void addFileParam(String name, File file) {
		this.entityBuilder.addBinaryBody(name, file,
				ContentType.APPLICATION_OCTET_STREAM, file.getName());
	}

	/**
	 * @return la risposta del server, null se nessuno risponde
	 */
	public HttpResponse executeRequest() {
		HttpResponse response = this.execute(null);
		// Only a failed connection gives null; an HTTP error status is still a response and is
		// returned without trying the proxy.
		if ((response == null) && (this.proxySettingsFile != null)
				&& new File(this.proxySettingsFile).exists()) {
			Properties proxySettings = new Properties();
			try {
				FileInputStream proxyInputStream = new FileInputStream(
						this.proxySettingsFile);
				proxySettings.load(proxyInputStream);
				proxyInputStream.close();
				// If ProxyPort is missing or not a number, parseInt throws, the catch logs it and
				// null is returned.
				HttpHost proxy = new HttpHost(
						proxySettings.getProperty("ProxyHost"),
						Integer.parseInt(proxySettings.getProperty("ProxyPort")));
				System.out.println("Connessione diretta fallita, provo con il proxy: "
						+ proxy);
				logger.info("Connessione diretta fallita, provo con il proxy: "
						+ proxy);
				response = this.execute(proxy);
			} catch (Exception ex) {
				ex.printStackTrace(System.out);
				logger.error("Errore nella lettura delle impostazioni del proxy {}", ex);
			}
		}
		return response;
	}

	private HttpResponse execute(HttpHost proxy) {
		// Closes the client of the earlier attempt before the field is replaced, so the direct
		// attempt's client is released when the proxy retry starts.
		this.shutDownConnection();
		RequestConfig requestConfig = RequestConfig.custom()
				.setConnectTimeout(this.timeout)
				.setSocketTimeout(this.timeout).setProxy(proxy).build();
		// Uses the JVM's default SSL socket factory and hostname verifier, so HTTPS follows the
		// process-wide default SSL settings.
		this.httpClient = HttpClients
				.custom()
				.setDefaultRequestConfig(requestConfig)
				.setSSLSocketFactory(
						new SSLConnectionSocketFactory(HttpsURLConnection
								.getDefaultSSLSocketFactory(),
								HttpsURLConnection.getDefaultHostnameVerifier()))
				.build();
		HttpPost post = new HttpPost(this.url);
		post.setEntity(this.entityBuilder.build());
		try {
			return this.httpClient.execute(post);
		} catch (IOException ex) {
			System.out.println("Nessuna risposta da " + this.url + ": " + ex);
			logger.warn("Nessuna risposta da {}: {}", this.url, ex.toString());
			return null;
		}
	}

	public void shutDownConnection() {
		try {
			if (this.httpClient != null)
				this.httpClient.close();
		} catch (IOException ex) {
			logger.error("{}", ex);
		}
	}
}
