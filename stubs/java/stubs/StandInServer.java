// Stand-in for firmaSemplice's web services (see the class comment and README).
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for firmaSemplice's web services (the real server is not
 * available): DownloadFiles, GetClientLastVersion, GetModels, GetProperties,
 * PdfConvert (hands on to LibreOffice), ReceiveSignedFile, CheckCertificateValidityStatus,
 * VerifySignatures and an RFC 3161 TimeStampServer; over http, over https with a
 * self-signed key, and as an HTTP proxy for its own services.
 * <p>
 * Usage: StandInServer port httpsPort appPathFolder trustedCa.pem
 * (system property stubs.version: the version GetClientLastVersion announces, default 1.1)
 */
public class StandInServer {

	private final File appFolder;
	private final File storage;
	private final X509Certificate trustedCa;
	private final HttpServer http;
	private final HttpsServer https;
	private KeyPair tsaKey;
	private X509Certificate tsaCertificate;

	public static void main(String[] args) throws Exception {
		new StandInServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
				new File(args[2]), new File(args[3]));
		System.out.println("Stand-in server: http://localhost:" + args[0]
				+ "/  https://localhost:" + args[1] + "/");
	}

	public StandInServer(int port, int httpsPort, File appFolder, File trustedCa)
			throws Exception {
		this.appFolder = appFolder;
		this.storage = Files.createTempDirectory("standin_storage").toFile();
		this.trustedCa = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Files.readAllBytes(trustedCa.toPath())));
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		this.tsaKey = generator.generateKeyPair();
		this.tsaCertificate = selfSigned(this.tsaKey, "CN=Stand-in TSA", true);

		this.http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		this.http.createContext("/", this::handle);
		this.http.start();
		this.https = HttpsServer.create(new InetSocketAddress("localhost", httpsPort), 0);
		KeyPair tlsKey = generator.generateKeyPair();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setKeyEntry("tls", tlsKey.getPrivate(), "x".toCharArray(),
				new java.security.cert.Certificate[] { selfSigned(tlsKey, "CN=localhost", false) });
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
		keyManagers.init(keyStore, "x".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		this.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		this.https.createContext("/", this::handle);
		this.https.start();
	}

	public void stop() {
		this.http.stop(0);
		this.https.stop(0);
	}

	private static X509Certificate selfSigned(KeyPair key, String name, boolean timeStamping) throws Exception {
		X500Name subject = new X500Name(name);
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject,
				BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 86400000L),
				new Date(System.currentTimeMillis() + 3650 * 86400000L), subject, key.getPublic());
		if (timeStamping)
			builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		else
			builder.addExtension(Extension.basicConstraints, false, new BasicConstraints(false));
		return new JcaX509CertificateConverter().getCertificate(builder.build(
				new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
	}

	private void handle(HttpExchange exchange) throws IOException {
		String service = exchange.getRequestURI().getPath().substring(1);
		System.out.println("[stand-in server] " + exchange.getRequestMethod() + " "
				+ exchange.getRequestURI());
		try {
			byte[] body = readAll(exchange.getRequestBody());
			if (service.startsWith("stored/")) {
				File stored = new File(this.storage, new File(service).getName());
				if (stored.isFile())
					reply(exchange, 200, Files.readAllBytes(stored.toPath()));
				else
					reply(exchange, 404, "non trovato");
				return;
			}
			if (service.equals("TimeStampServer")) {
				reply(exchange, 200, timeStamp(body));
				return;
			}
			Map<String, Part> params = parseMultipart(exchange, body);
			switch (service) {
			case "DownloadFiles":
				if (params.containsKey("FileToSend")) {
					File file = new File(this.appFolder, new File(params.get("FileToSend").text()).getName());
					if (file.isFile())
						reply(exchange, 200, Files.readAllBytes(file.toPath()));
					else
						reply(exchange, 404, "file non trovato");
				} else {
					StringBuilder list = new StringBuilder();
					for (File file : this.appFolder.listFiles())
						if (file.isFile())
							list.append(file.getName()).append(';').append(Base64.getEncoder().encodeToString(
									MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath()))))
									.append('\n');
					reply(exchange, 200, list.toString());
				}
				break;
			case "GetClientLastVersion":
				reply(exchange, 200, System.getProperty("stubs.version", "1.1") + "\nfirmaSemplice.jar\n");
				break;
			case "GetModels":
				StringBuilder models = new StringBuilder();
				for (File file : this.appFolder.listFiles()) {
					String name = file.getName();
					if (name.endsWith(".properties")
							&& new File(this.appFolder, name.replaceAll("properties$", "pdf")).isFile())
						models.append(name).append('=').append(loadProperties(file).getProperty("ModelName"))
								.append('\n');
				}
				reply(exchange, 200, models.toString());
				break;
			case "GetProperties":
				File model = new File(this.appFolder, new File(params.get("modelName").text()).getName());
				if (model.isFile())
					reply(exchange, 200, Files.readAllBytes(model.toPath()));
				else
					reply(exchange, 404, "modello non trovato");
				break;
			case "PdfConvert":
				convert(exchange, params.get("file"));
				break;
			case "ReceiveSignedFile":
				Part file = params.get("file");
				File stored = File.createTempFile("signed_", "_" + new File(file.fileName).getName(), this.storage);
				Files.write(stored.toPath(), file.data);
				String host = exchange.getRequestHeaders().getFirst("Host");
				reply(exchange, 200, (exchange instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http")
						+ "://" + host + "/stored/" + stored.getName() + "\n");
				break;
			case "CheckCertificateValidityStatus":
				reply(exchange, 200, certificateStatus((X509Certificate) CertificateFactory.getInstance("X.509")
						.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(
								params.get("certificate").text().trim())))) + "\n");
				break;
			case "VerifySignatures":
				reply(exchange, 200, verify(params.get("file").data));
				break;
			default:
				reply(exchange, 404, "servizio sconosciuto: " + service);
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			reply(exchange, 500, "errore del server: " + ex);
		}
	}

	private synchronized void convert(HttpExchange exchange, Part file) throws Exception {
		File work = Files.createTempDirectory("standin_convert").toFile();
		File input = new File(work, new File(file.fileName).getName());
		Files.write(input.toPath(), file.data);
		Process soffice = new ProcessBuilder("soffice", "-env:UserInstallation=file://" + work + "/profile",
				"--headless", "--convert-to", "pdf", "--outdir", work.getPath(), input.getPath())
				.redirectErrorStream(true).start();
		String output = new String(readAll(soffice.getInputStream()), StandardCharsets.UTF_8);
		soffice.waitFor(120, TimeUnit.SECONDS);
		String name = input.getName();
		File pdf = new File(work, (name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name) + ".pdf");
		if (pdf.isFile() && !pdf.equals(input))
			reply(exchange, 200, Files.readAllBytes(pdf.toPath()));
		else
			reply(exchange, 415, "formato non convertibile (" + output.replaceAll("(?s).*(Error:[^\n]*).*", "$1").trim() + ")");
	}

	private String certificateStatus(X509Certificate certificate) {
		try {
			certificate.checkValidity();
		} catch (CertificateExpiredException | CertificateNotYetValidException ex) {
			return "EXPIRED";
		}
		try {
			certificate.verify(this.trustedCa.getPublicKey());
			return "VALID";
		} catch (Exception ex) {
			return "UNTRUSTED";
		}
	}

	private byte[] timeStamp(byte[] body) throws Exception {
		TimeStampRequest request = new TimeStampRequest(body);
		ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(this.tsaKey.getPrivate());
		TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(new JcaSignerInfoGeneratorBuilder(
				new JcaDigestCalculatorProviderBuilder().build()).build(signer, this.tsaCertificate),
				new JcaDigestCalculatorProviderBuilder().build().get(
						new org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder().find("SHA-1")),
				new org.bouncycastle.asn1.ASN1ObjectIdentifier("1.2.3.4.1"));
		tokenGenerator.addCertificates(new org.bouncycastle.cert.jcajce.JcaCertStore(Arrays.asList(this.tsaCertificate)));
		return new TimeStampResponseGenerator(tokenGenerator, TSPAlgorithms.ALLOWED)
				.generate(request, BigInteger.valueOf(System.nanoTime()), new Date()).getEncoded();
	}

	// a line a signature: name;signature status;certificate status;message
	private String verify(byte[] file) throws Exception {
		StringBuilder result = new StringBuilder();
		if (new String(file, 0, Math.min(5, file.length), StandardCharsets.ISO_8859_1).equals("%PDF-")) {
			AcroFields fields = new PdfReader(file).getAcroFields();
			for (String name : fields.getSignatureNames()) {
				PdfDictionary signature = fields.getSignatureDictionary(name);
				PdfArray range = signature.getAsArray(PdfName.BYTERANGE);
				ByteArrayOutputStream signedBytes = new ByteArrayOutputStream();
				for (int i = 0; i < range.size(); i += 2)
					signedBytes.write(file, range.getAsNumber(i).intValue(), range.getAsNumber(i + 1).intValue());
				CMSSignedData signedData = new CMSSignedData(new CMSProcessableByteArray(signedBytes.toByteArray()),
						ContentInfo.getInstance(new ASN1InputStream(signature.getAsString(PdfName.CONTENTS)
								.getOriginalBytes()).readObject())); // the signature is padded with zeros
				for (SignerInformation signer : signedData.getSignerInfos().getSigners())
					result.append(name).append(';').append(verifySigner(signedData, signer)).append('\n');
			}
		} else {
			CMSSignedData signedData = new CMSSignedData(file);
			for (SignerInformation signer : signedData.getSignerInfos().getSigners())
				result.append(commonName(certificate(signedData, signer))).append(';')
						.append(verifySigner(signedData, signer)).append('\n');
		}
		return result.toString();
	}

	private X509Certificate certificate(CMSSignedData signedData, SignerInformation signer) throws Exception {
		@SuppressWarnings("unchecked")
		X509CertificateHolder holder = (X509CertificateHolder) signedData.getCertificates()
				.getMatches(signer.getSID()).iterator().next();
		return new JcaX509CertificateConverter().getCertificate(holder);
	}

	private String verifySigner(CMSSignedData signedData, SignerInformation signer) throws Exception {
		X509Certificate certificate = certificate(signedData, signer);
		boolean valid;
		try {
			valid = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate));
		} catch (Exception ex) {
			valid = false;
		}
		String certificateStatus = certificateStatus(certificate);
		String message = !valid ? "Firma non integra"
				: certificateStatus.equals("VALID") ? "Firma valida di " + commonName(certificate)
						: "Certificato di " + commonName(certificate) + " non valido";
		return (valid ? "VALID" : "INVALID") + ";" + certificateStatus + ";" + message;
	}

	private static String commonName(X509Certificate certificate) {
		return IETFUtils.valueToString(new X500Name(certificate.getSubjectX500Principal().getName())
				.getRDNs(BCStyle.CN)[0].getFirst().getValue());
	}

	private static Properties loadProperties(File file) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(file.toPath())) {
			properties.load(in);
		}
		return properties;
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException {
		reply(exchange, status, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange exchange, int status, byte[] data) throws IOException {
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int read; (read = in.read(buffer)) != -1;)
			out.write(buffer, 0, read);
		return out.toByteArray();
	}

	private static class Part {
		String fileName;
		byte[] data;

		String text() {
			return new String(this.data, StandardCharsets.UTF_8);
		}
	}

	private static Map<String, Part> parseMultipart(HttpExchange exchange, byte[] body) {
		Map<String, Part> parts = new HashMap<String, Part>();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if ((type == null) || !type.contains("boundary="))
			return parts;
		String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		int position = indexOf(data, delimiter, 0);
		Pattern name = Pattern.compile("name=\"([^\"]*)\"");
		Pattern fileName = Pattern.compile("filename=\"([^\"]*)\"");
		while (position >= 0 && data[position + delimiter.length] != '-') {
			int headersStart = position + delimiter.length + 2;
			int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			String headers = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
			int next = indexOf(data, delimiter, headersEnd + 4);
			Part part = new Part();
			part.data = Arrays.copyOfRange(data, headersEnd + 4, next);
			Matcher fileNameMatcher = fileName.matcher(headers);
			part.fileName = fileNameMatcher.find() ? fileNameMatcher.group(1) : null;
			Matcher nameMatcher = name.matcher(headers);
			if (nameMatcher.find())
				parts.put(nameMatcher.group(1), part);
			position = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
