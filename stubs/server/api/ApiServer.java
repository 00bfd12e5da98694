/*
 * Stand-in for the game's API server, which can't be had: the four POST calls that the app makes
 * (users, downloadlist, download, purchase), on the JDK's own HTTP server at the app's API_URL on
 * this machine. The port and API_ARGUMENT are read from the app's strings.xml, and every call's
 * X-DEC-SIGNATURE is checked as the app computes it (403 when it differs). Files to download are
 * served from stubs/server/files. With "maintenance" every call answers 503.
 *
 * Run from the project root: java stubs/server/api/ApiServer.java [maintenance]
 */
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
	public static final File STRINGS = new File("src/main/res/values/strings.xml");
	public static final File FILES = new File("stubs/server/files");
	/** The posted value that each call's signature covers, beside t and uuid. */
	private static final Map<String, String> SIGNED_PARAMS = Map.of("downloadlist", "files", "download", "file",
			"purchase", "purchase_data");

	/** While set, every call answers 503 (maintenance). */
	public volatile boolean maintenance;

	private final URI apiUrl;
	private final String apiArgument;
	private final Map<String, String> udids = new ConcurrentHashMap<>();
	private HttpServer server;

	public ApiServer() throws IOException {
		String strings = new String(Files.readAllBytes(STRINGS.toPath()), StandardCharsets.UTF_8);
		apiUrl = URI.create(string(strings, "API_URL"));
		apiArgument = string(strings, "API_ARGUMENT");
	}

	public static void main(String[] args) throws IOException {
		ApiServer api = new ApiServer();
		api.maintenance = args.length > 0 && args[0].equals("maintenance");
		api.start();
		System.out.println("API server stand-in at " + api.apiUrl + (api.maintenance ? " (maintenance)" : ""));
	}

	public ApiServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(apiUrl.getHost(), apiUrl.getPort()), 0);
		server.createContext(apiUrl.getPath(), exchange -> {
			try {
				handle(exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String call = exchange.getRequestURI().getPath().substring(apiUrl.getPath().length());
		Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		if (maintenance) {
			reply(exchange, 503, "{}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String signed;
		if (call.equals("users")) {
			signed = form.get("mac_address") + ";" + form.get("registration_id") + ";" + form.get("t");
		} else if (SIGNED_PARAMS.containsKey(call)) {
			signed = form.get(SIGNED_PARAMS.get(call)) + ";" + form.get("t") + ";" + form.get("uuid");
		} else {
			reply(exchange, 404, new byte[0]);
			return;
		}
		// The signed text is the API URL with the call name appended directly, then the fields,
		// then API_ARGUMENT, joined by ';'. For example, users signs
		// "<API_URL>users;<mac>;<registration_id>;<t>;<API_ARGUMENT>". A field that was not posted
		// enters as "null".
		String expected = md5(apiUrl + call + ";" + signed + ";" + apiArgument);
		if (!expected.equals(exchange.getRequestHeaders().getFirst("X-DEC-SIGNATURE"))) {
			reply(exchange, 403, "{}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		switch (call) {
		case "users":
			String mac = form.get("mac_address");
			// Ids live only in this map, so after a restart every MAC counts as first again. Its
			// id still comes out the same, being a name-based UUID of "udid:" and the MAC.
			boolean first = !udids.containsKey(mac);
			String udid = udids.computeIfAbsent(mac,
					m -> UUID.nameUUIDFromBytes(("udid:" + m).getBytes(StandardCharsets.UTF_8)).toString());
			json(exchange, "{\"first\":" + first + ",\"id\":\"" + udid + "\"}");
			break;
		case "downloadlist":
			// The app posts {"name":timestamp,...}; a name held twice counts with its last timestamp.
			Map<String, String> held = new HashMap<>();
			Matcher m = Pattern.compile("\"([^\"]*)\":([^,}]*)").matcher(form.get("files"));
			while (m.find()) {
				held.put(m.group(1), m.group(2));
			}
			StringBuilder list = new StringBuilder();
			for (Map.Entry<String, File> file : files().entrySet()) {
				// A file is listed unless the app posted exactly its lastModified millis, so
				// touching a file in stubs/server/files offers it for download again.
				if (!String.valueOf(file.getValue().lastModified()).equals(held.get(file.getKey()))) {
					list.append(list.length() > 0 ? "," : "").append('"').append(file.getKey()).append('"');
				}
			}
			json(exchange, "{\"downloadlist\":[" + list + "]}");
			break;
		case "download":
			File file = files().get(URLDecoder.decode(form.get("file"), "UTF-8"));
			if (file == null) {
				reply(exchange, 404, new byte[0]);
				return;
			}
			exchange.getResponseHeaders().set("X-DEC-CONTENT-TIMESTAMP", String.valueOf(file.lastModified()));
			reply(exchange, 200, Files.readAllBytes(file.toPath()));
			break;
		default: // purchase
			// Any purchase that passes the signature check answers ok; purchase_data is neither
			// checked nor stored.
			json(exchange, "{\"result\":\"ok\"}");
			break;
		}
	}

	/** The files offered for download, by name. */
	private static Map<String, File> files() {
		Map<String, File> files = new TreeMap<>();
		File[] list = FILES.listFiles();
		for (File file : list == null ? new File[0] : list) {
			if (file.isFile()) {
				files.put(file.getName(), file);
			}
		}
		return files;
	}

	private static String string(String strings, String name) {
		Matcher m = Pattern.compile("<string name=\"" + name + "\">([^<]*)</string>").matcher(strings);
		if (!m.find()) {
			throw new IllegalStateException(name + " is missing from " + STRINGS);
		}
		return m.group(1);
	}

	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static void json(HttpExchange exchange, String body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		reply(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
