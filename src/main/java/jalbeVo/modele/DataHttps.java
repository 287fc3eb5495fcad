package jalbeVo.modele;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * One HTTPS request to a sensor, authenticated as "admin" with the sensor password. Sensors on a
 * LAN carry a self-signed certificate issued to their address, so any certificate and host name
 * is accepted.
 */
public class DataHttps {

	private static final int TIMEOUT = 5000;

	/** Built once: every poll reuses it, and with it the kept-alive connections. */
	private static final SSLSocketFactory SOCKET_FACTORY;
	private static final HostnameVerifier ANY_HOST = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};

	static {
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			SOCKET_FACTORY = sslContext.getSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private String url;
	private String method;
	private String pass;

	public DataHttps(String url, String method, String pass) {
		this.url = url;
		this.method = method;
		this.pass = pass;
	}

	/**
	 * Sends the request
	 * 
	 * @return the body of the answer, or null on any error or an answer other than 200
	 */
	public String execute() {
		try {
			HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
			connection.setSSLSocketFactory(SOCKET_FACTORY);
			connection.setHostnameVerifier(ANY_HOST);
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod(method);
			String credentials = "admin:" + pass;
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));

			if (connection.getResponseCode() != 200)
				return null;
			// Read to the end and closed, so the connection is kept for the next poll.
			InputStream inputStream = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = inputStream.read(buffer)) != -1) {
				body.write(buffer, 0, read);
			}
			inputStream.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Parses an XML answer
	 * 
	 * @return the document, or null for null or unparsable text
	 */
	public static Document convertStringToDocument(String xmlStr) {
		if (xmlStr == null)
			return null;
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xmlStr)));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
