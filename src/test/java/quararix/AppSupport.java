package quararix;

import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import net.sf.json.JSONObject;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs the real web application (a temporary copy of src/main/webapp) in an embedded Jetty, and
 * node stand-ins as their own processes; calls them over HTTP on 127.0.0.1.
 */
public class AppSupport {

	/**
	 * Root of the current copy; tests edit files under it before calling start.
	 */
	public static Path webapp;
	public static String base;
	static Server server;
	static List<Process> nodes = new ArrayList<>();
	/**
	 * The cookie manager keeps JSESSIONID, so the calls share one session.
	 */
	static HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
			.cookieHandler(new java.net.CookieManager()).build();

	/** Copies the web application, with ProxyServlet init-params given as name, value, ... */
	public static void copyWebapp(String... initParams) throws Exception {
		// A new directory on each call, so every class that calls this gets fresh files.
		webapp = Files.createTempDirectory("webapp");
		Path source = Path.of("src/main/webapp");
		try (Stream<Path> files = Files.walk(source)) {
			// Files.walk lists a folder before its contents, so copying the folder creates it
			// before its files arrive. The source root maps to the copy itself, which the exists
			// check skips.
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = webapp.resolve(source.relativize(file).toString());
				if (!Files.exists(target)) {
					Files.copy(file, target);
				}
			}
		}
		StringBuilder params = new StringBuilder();
		// Arguments come as name-value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < initParams.length; i += 2) {
			params.append("<init-param><param-name>" + initParams[i] + "</param-name><param-value>" + initParams[i + 1]
					+ "</param-value></init-param>");
		}
		Path webXml = webapp.resolve("WEB-INF/web.xml");
		// String.replace edits every <load-on-startup>, so each servlet that has one gets the
		// params.
		Files.writeString(webXml, Files.readString(webXml).replace("<load-on-startup>", params + "<load-on-startup>"));
	}

	public static void start() throws Exception {
		// Port 0 lets the system choose; the real port is read back into base.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext context = new WebAppContext(webapp.toString(), "/");
		// Classes on the test classpath are preferred over the webapp's own.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public static void stop() throws Exception {
		server.stop();
	}

	public static HttpResponse<String> send(HttpClient client, HttpRequest.Builder request) throws Exception {
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Posts the form parameters name, value, ... to a path of the application. */
	public static JSONObject call(String path, String... params) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			// Keys go in raw and values are encoded; for example, a@localhost;b@localhost becomes
			// a%40localhost%3Bb%40localhost.
			form.append(i == 0 ? "" : "&").append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		}
		// A body that is not JSON makes fromObject throw.
		return JSONObject.fromObject(send(client, HttpRequest.newBuilder(java.net.URI.create(base + path))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString()))).body());
	}

	public static JSONObject login(String password) throws Exception {
		return call("/manager/login", "user", "admin", "password", password);
	}

	/** Adds a node and returns its id. */
	public static String addNode(String name, String ip) throws Exception {
		// Looks the id up by name after saving. With repeated names the first row wins, and a
		// rejected save ends in an AssertionError.
		call("/manager/servernode", "method", "saveServernode", "servername", name, "serverip", ip);
		net.sf.json.JSONArray rows = call("/manager/servernode", "method", "queryServernode").getJSONArray("rows");
		for (int i = 0; i < rows.length(); i++) {
			if (rows.getJSONObject(i).getString("name").equals(name)) {
				return rows.getJSONObject(i).getString("id");
			}
		}
		throw new AssertionError(name);
	}

	public static void setNodeStatus(String id, int status) throws Exception {
		call("/manager/servernode", "method", "updateServernodeStatus", "id", id, "status", "" + status);
	}

	public static JSONObject statusTable() throws Exception {
		return call("/manager/servernodestatus", "method", "queryServernodeStatus").getJSONObject("result");
	}

	/** The node's status in the status table, 0 when it has no entry. */
	public static int statusOf(String id) throws Exception {
		JSONObject table = statusTable();
		// 0 stands for no entry, which tests use to see a disabled or deleted node leave the
		// table.
		return table.has(id) ? table.getJSONObject(id).getInt("status") : 0;
	}

	/** Starts stubs/NodeStandIn.java; its output goes to the returned file. */
	public static Path startNode(int port, String name, Path figures) throws Exception {
		Path log = Files.createTempFile(name, ".log");
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		// Runs the stub in source-file mode with port, name and figures path as arguments. This
		// relative path and src/main/webapp both need the project root as the working folder.
		Process node = new ProcessBuilder(java, "stubs/NodeStandIn.java", "" + port, name, figures.toString())
				.redirectErrorStream(true).redirectOutput(log.toFile()).start();
		// The hook ends the process along with the JVM, even if a test fails before calling
		// stopNode.
		Runtime.getRuntime().addShutdownHook(new Thread(node::destroy));
		nodes.add(node);
		// Returns once the port accepts a connection.
		waitFor(() -> {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		return log;
	}

	public static void stopNode(int index) throws Exception {
		nodes.get(index).destroy();
		// Waiting for the exit makes sure the port is closed before the test goes on.
		nodes.get(index).waitFor();
	}

	public static int freePort() throws Exception {
		// Binding port 0 and then closing yields a port that was free at that moment.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 100 ms; an exception from the condition ends the wait at once.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			if (condition.call()) {
				return;
			}
		}
		fail("condition not met in 30 s");
	}

	public static int count(Path log, String text) throws Exception {
		// The limit -1 keeps trailing empty parts, so the result equals the number of occurrences.
		// For example, text x in a x b x splits into three parts, giving 2. The text is treated as
		// a regular expression.
		return Files.readString(log).split(text, -1).length - 1;
	}
}
