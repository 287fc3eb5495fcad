/*
 * STAND-IN for a people-counting sensor (a network device), not the device itself. It serves the
 * two HTTPS calls that jalbeVo.modele.Sensor makes, computed from the crossings it is given:
 * lines "in N" or "out N" typed on its standard input, or add(...) from tests.
 *
 *   java stubs/SensorStub.java IP PASSWORD     (port 443, so as root)
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Serves two HTTPS paths with a self-signed key pair that keytool makes at start. It answers XML
 * only when the Authorization header equals Basic admin:password, and otherwise sends 401.
 * Crossings come from add, or from "in N" and "out N" lines that main reads, and are kept in one
 * synchronized list. live sums all of them. history sums them for each whole minute, from the
 * minute holding from up to to, and stops at the last minute completed by the current time.
 */
public class SensorStub {

	private static final long MINUTE = 60 * 1000;
	private static final DateTimeFormatter FROM_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

	private final HttpsServer server;
	private final String authorization;
	// Each crossing: {time in ms, entrances, exits}
	private final List<long[]> crossings = new ArrayList<>();

	public SensorStub(String ip, String password) throws Exception {
		authorization = "Basic " + Base64.getEncoder().encodeToString(("admin:" + password).getBytes("UTF-8"));
		server = HttpsServer.create(new InetSocketAddress(ip, 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(selfSigned(ip)));
		server.createContext("/api/data/live", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				answer(exchange, live());
			}
		});
		server.createContext("/api/data/historical/line/count", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				Map<String, String> query = new HashMap<>();
				for (String pair : exchange.getRequestURI().getQuery().split("&")) {
					String[] keyValue = pair.split("=", 2);
					query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
				}
				answer(exchange, history(Long.parseLong(query.get("from")), Long.parseLong(query.get("to"))));
			}
		});
		server.start();
	}

	/** A key pair made at start by the JDK's keytool, in a temporary keystore. */
	private static SSLContext selfSigned(String ip) throws Exception {
		File dir = Files.createTempDirectory("sensorstub").toFile();
		File store = new File(dir, "sensor.p12");
		char[] pass = "sensorstub".toCharArray();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "sensor", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365", "-dname", "CN=" + ip,
				"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "sensorstub", "-keypass",
				"sensorstub").inheritIO().start();
		if (keytool.waitFor() != 0)
			throw new IllegalStateException("keytool failed");
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keyStore.load(in, pass);
		}
		store.delete();
		dir.delete();
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, pass);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}

	/** Counts entrances and exits at the given time. */
	public synchronized void add(long time, int entrances, int exits) {
		crossings.add(new long[] { time, entrances, exits });
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized String live() {
		long fw = 0, bw = 0;
		for (long[] crossing : crossings) {
			fw += crossing[1];
			bw += crossing[2];
		}
		return "<live><element><element-name>L0</element-name><live-data><values>" + values(fw, bw)
				+ "</values></live-data></element></live>";
	}

	/** One measurement per completed minute from the minute holding from up to to. */
	private synchronized String history(long from, long to) {
		long now = System.currentTimeMillis();
		StringBuilder xml = new StringBuilder("<history><element-name>L0</element-name>");
		for (long minute = from - from % MINUTE; minute < to && minute + MINUTE <= now; minute += MINUTE) {
			long fw = 0, bw = 0;
			for (long[] crossing : crossings) {
				if (crossing[0] >= minute && crossing[0] < minute + MINUTE) {
					fw += crossing[1];
					bw += crossing[2];
				}
			}
			xml.append("<measurement><from>")
					.append(FROM_FORMAT.format(Instant.ofEpochMilli(minute).atZone(ZoneId.systemDefault())))
					.append("</from><values>").append(values(fw, bw)).append("</values></measurement>");
		}
		return xml.append("</history>").toString();
	}

	private static String values(long fw, long bw) {
		return "<value label=\"fw\">" + fw + "</value><value label=\"bw\">" + bw + "</value>";
	}

	private void answer(HttpExchange exchange, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes("UTF-8");
		if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"sensor\"");
			exchange.sendResponseHeaders(401, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", "application/xml");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
		exchange.close();
	}

	public static void main(String[] args) throws Exception {
		SensorStub stub = new SensorStub(args[0], args[1]);
		System.out.println("Sensor stand-in on https://" + args[0] + "/ ; type \"in N\" or \"out N\"");
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = input.readLine()) != null) {
			String[] words = line.trim().split("\\s+");
			if (words.length == 2 && words[1].matches("\\d+") && (words[0].equals("in") || words[0].equals("out"))) {
				int count = Integer.parseInt(words[1]);
				stub.add(System.currentTimeMillis(), words[0].equals("in") ? count : 0,
						words[0].equals("out") ? count : 0);
				System.out.println(stub.live());
			} else {
				System.out.println("type \"in N\" or \"out N\"");
			}
		}
	}
}
