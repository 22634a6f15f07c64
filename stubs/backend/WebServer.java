// Stand-in backend: the web server (HTTP on 127.0.0.1). Each path the app calls has its own
// route; query and form parameters arrive decoded (UTF-8), the raw body is kept for XML/JSON.
// A route answers a String (sent as UTF-8 text) or a byte[] (sent as is).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class WebServer {
	public interface Route {
		Object handle(Request request) throws Exception;
	}

	public static final class Request {
		public final String method, path;
		public final Map<String, String> params = new LinkedHashMap<>();
		public final byte[] body;

		Request(String method, String path, byte[] body) {
			this.method = method;
			this.path = path;
			this.body = body;
		}

		public String param(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	private final HttpServer server;

	public WebServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(Backend.HOST, port), 50);
		server.start();
	}

	public void route(String path, Route route) {
		server.createContext(path, exchange -> answer(exchange, route));
	}

	private static void answer(HttpExchange exchange, Route route) throws IOException {
		byte[] out;
		int status = 200;
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			Request r = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), body);
			parse(exchange.getRequestURI().getRawQuery(), r.params);
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				parse(r.text(), r.params);
			}
			Object reply = route.handle(r);
			out = reply instanceof byte[] ? (byte[]) reply : String.valueOf(reply).getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			status = 500;
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	static void parse(String query, Map<String, String> into) {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void close() {
		server.stop(0);
	}
}
