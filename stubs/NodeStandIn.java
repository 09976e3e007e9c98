// A plain stand-in for one report-server node, the program that the proxy fronts: not the real
// server. It answers the heartbeat with figures read from a file, hands out session cookies,
// redirects and echoes every other request, and prints what it was asked on standard output.
// Start: java stubs/NodeStandIn.java PORT NAME [FIGURES_FILE]
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class NodeStandIn {

	static String name;
	static Path figuresFile;
	static String sessionId;

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		name = args[1];
		figuresFile = args.length > 2 ? Path.of(args[2]) : null;
		sessionId = newSessionId();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", NodeStandIn::handle);
		server.start();
		System.out.println("node " + name + " listening on " + port);
	}

	static String newSessionId() {
		return UUID.randomUUID().toString().replace("-", "").toUpperCase() + "." + name;
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = readAll(exchange.getRequestBody());
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
		if (path.startsWith("/vision/heart.jsp")) {
			Map<String, String> params = parseForm(body);
			String type = params.get("type");
			if ("startmonitor".equals(type) || "stopmonitor".equals(type)) {
				System.out.println(type + " eventType=" + params.get("eventType") + " seconds=" + params.get("seconds"));
				answer(exchange, 200, "application/json", "{\"retCode\":0}");
				return;
			}
			System.out.println("heart user=" + params.get("user") + " password=" + params.get("password") + " autoLog=" + params.get("autoLog"));
			Map<String, String> figures = readFigures();
			String monitorInfo = "{\"resUsage\":" + figure(figures, "resUsage") + ",\"cpuUsage\":" + figure(figures, "cpuUsage")
					+ ",\"gcUsage\":" + figure(figures, "gcUsage") + ",\"DBSQLResultStorePoolUsage\":" + figure(figures, "DBSQLResultStorePoolUsage")
					+ ",\"BusinessViewBOPoolUsage\":" + figure(figures, "BusinessViewBOPoolUsage") + ",\"ExecutedReportPoolUsage\":"
					+ figure(figures, "ExecutedReportPoolUsage") + ",\"businessDataBasesUsage\":{\"db1\":" + figure(figures, "db1") + "}}";
			answer(exchange, 200, "application/json", "{\"retCode\":0,\"sessionid\":\"" + sessionId + "\",\"monitorInfo\":" + monitorInfo + "}");
		} else if (path.startsWith("/vision/noop.jsp")) {
			exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + newSessionId() + "; Path=/vision");
			answer(exchange, 200, "text/plain", "noop " + name);
		} else if (path.startsWith("/vision/redirect.jsp")) {
			exchange.getResponseHeaders().add("Location", base + "/vision/index.jsp");
			answer(exchange, 302, "text/plain", "");
		} else {
			exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + newSessionId() + "; Path=/vision; HttpOnly");
			String text = "node=" + name + "\nmethod=" + exchange.getRequestMethod() + "\npath=" + exchange.getRequestURI().getRawPath()
					+ "\nquery=" + exchange.getRequestURI().getRawQuery() + "\nheaders=" + new java.util.TreeMap<>(exchange.getRequestHeaders()) + "\nbody=" + body + "\n";
			answer(exchange, 200, "text/plain;charset=UTF-8", text);
		}
	}

	static Map<String, String> readFigures() throws IOException {
		Map<String, String> figures = new HashMap<>();
		if (figuresFile != null && Files.exists(figuresFile)) {
			for (String line : Files.readAllLines(figuresFile)) {
				int index = line.indexOf('=');
				if (index > 0) {
					figures.put(line.substring(0, index).trim(), line.substring(index + 1).trim());
				}
			}
		}
		return figures;
	}

	static String figure(Map<String, String> figures, String key) {
		return figures.getOrDefault(key, "0");
	}

	static Map<String, String> parseForm(String body) {
		Map<String, String> params = new HashMap<>();
		for (String pair : body.split("&")) {
			int index = pair.indexOf('=');
			if (index > 0) {
				params.put(URLDecoder.decode(pair.substring(0, index), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(index + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	static void answer(HttpExchange exchange, int code, String contentType, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", contentType);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			OutputStream os = exchange.getResponseBody();
			os.write(bytes);
			os.close();
		}
		exchange.close();
	}
}
