// Stand-in for the outside servers the app reads (the club site, the live-score feed, the fixtures
// feed and the video API), which can't be reached here. HTTP on 127.0.0.1:80, HTTPS on
// 127.0.0.1:443; stubs/hosts points their names at this machine. Each host's answers are computed
// from the data set in stubs/data.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

	/** One stood-in host: answers a path and its query, or null for 404. */
	public interface Host {
		Answer answer(String path, Map<String, String> query) throws IOException;
	}

	public static class Answer {
		final String type;
		final byte[] body;

		public Answer(String type, byte[] body) {
			this.type = type;
			this.body = body;
		}

		public static Answer text(String type, String body) {
			return new Answer(type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static final Map<String, Host> hosts = new HashMap<String, Host>();
	private static HttpServer http;
	private static HttpsServer https;

	static {
		hosts.put("www.mhscfoot.com", new ClubSite());
		hosts.put("android.matchendirect.fr", new LiveScores());
		hosts.put("www.thefanclub.com", new Fixtures());
		hosts.put("api.dailymotion.com", new VideoApi());
	}

	/** Starts both listeners (once; again after stop). */
	public static synchronized void start() throws Exception {
		if (http != null) return;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", StubServer::handle);
		http.start();
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext("/", StubServer::handle);
		https.start();
	}

	/** Stops both listeners: the app then finds no server. */
	public static synchronized void stop() {
		if (http == null) return;
		http.stop(0);
		https.stop(0);
		http = null;
		https = null;
	}

	private static SSLContext sslContext() throws Exception {
		String file = System.getProperty("javax.net.ssl.trustStore");
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore store = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(file)) {
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestHeaders().getFirst("Host");
		if (name != null) name = name.replaceAll(":\\d+$", "");
		Host host = hosts.get(name);
		Answer answer = null;
		try {
			if (host != null) answer = host.answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()));
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		int status = 200;
		if (answer == null) {
			status = 404;
			answer = Answer.text("text/html", "<html><head><title>404 Not Found</title></head><body>Not Found</body></html>");
		}
		exchange.getResponseHeaders().set("Content-Type", answer.type);
		exchange.sendResponseHeaders(status, answer.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer.body);
		}
	}

	static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> query = new LinkedHashMap<String, String>();
		if (raw == null) return query;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) query.put(URLDecoder.decode(pair, "UTF-8"), "");
			else query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return query;
	}

	/** The rows of a data file in stubs/data: one record a line, fields split by tabs; # starts a comment. */
	public static List<String[]> rows(String file) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("stubs.data", "stubs/data"), file), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) continue;
			rows.add(line.split("\t", -1));
		}
		return rows;
	}

	/** A small picture of one colour, computed from its name (the same name gives the same colour). */
	public static Answer picture(String name, int width, int height) throws IOException {
		String format = name.endsWith(".png") ? "png" : "jpg";
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Color colour = Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.6f, 0.8f);
		for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, colour.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return new Answer("image/" + (format.equals("png") ? "png" : "jpeg"), out.toByteArray());
	}

	/** A JSON string; like PHP's json_encode, non-ASCII characters and slashes are escaped. */
	public static String json(String text) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\' || c == '/') out.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e) out.append(String.format("\\u%04x", (int) c));
			else out.append(c);
		}
		return out.append("\"").toString();
	}
}
