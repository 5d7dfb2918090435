/*
 * Stand-in for the update and report server that the SDK talks to (outside code that can't be
 * had). It serves, from a folder of its own, on localhost:
 *   GET  /update?pkg=P&ver=V   update/P.json, with "update" true when its versionCode > V
 *   GET  /plugin?name=N&ver=V  plugin/N.json as it stands (the SDK compares the version)
 *   GET  /files/NAME           files/NAME, honouring "Range: bytes=FROM-"
 *   POST /report               appends the body as one line to reports.log
 * Anything missing is a 404.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public final class UpdateServer {
	private final HttpServer server;
	private final File root;

	public UpdateServer(int port, File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
			if (path.equals("/report") && exchange.getRequestMethod().equals("POST")) {
				byte[] body = exchange.getRequestBody().readAllBytes();
				Files.write(new File(root, "reports.log").toPath(), (new String(body, StandardCharsets.UTF_8) + "\n")
						.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				send(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/update")) {
				File offer = new File(root, "update/" + query.get("pkg") + ".json");
				if (!offer.isFile()) {
					send(exchange, 404, new byte[0]);
					return;
				}
				String json = new String(Files.readAllBytes(offer.toPath()), StandardCharsets.UTF_8).trim();
				int offered = Integer.parseInt(json.replaceAll("(?s).*\"versionCode\"\\s*:\\s*(\\d+).*", "$1"));
				boolean newer = offered > Integer.parseInt(query.get("ver"));
				String answer = "{\"update\":" + newer + "," + json.substring(1);
				send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/plugin")) {
				sendFile(exchange, new File(root, "plugin/" + query.get("name") + ".json"), 0);
			} else if (path.startsWith("/files/")) {
				String range = exchange.getRequestHeaders().getFirst("Range");
				long from = range == null ? 0 : Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1"));
				sendFile(exchange, new File(root, path.substring(1)), from);
			} else {
				send(exchange, 404, new byte[0]);
			}
		} finally {
			exchange.close();
		}
	}

	private static void sendFile(HttpExchange exchange, File file, long from) throws IOException {
		if (!file.isFile()) {
			send(exchange, 404, new byte[0]);
			return;
		}
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			byte[] body = new byte[(int) (in.length() - from)];
			in.seek(from);
			in.readFully(body);
			send(exchange, from > 0 ? 206 : 200, body);
		}
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> result = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return result;
	}
}
