/*
 * Tests the proxy end to end: the class setup writes the webapp settings, starts the app, logs in,
 * starts two echoing nodes on free ports and registers them. It then sets both to status 1 and
 * waits until both read 2. The tests send requests through `base` and check which node answered
 * from the first body line, along with the cookies, headers and statuses the proxy adds. Test
 * names fix the run order, and b runs last because it stops one node and sets the other to status
 * 0.
 */
package quararix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static quararix.AppSupport.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Proxying and load balancing over two node stand-ins. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProxyServletTest {

	/**
	 * Shared by every test. No cookie handler is set, so no cookie carries over between requests.
	 * Each request therefore reaches a node by round robin unless it names one through a cookie,
	 * query or session suffix.
	 */
	static HttpClient browser = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	/**
	 * Ids returned by `addNode`. They are later sent as `FQServerIndex` values to pin a request to
	 * one node.
	 */
	static String id1, id2;

	@BeforeClass
	public static void startApp() throws Exception {
		// Each setting is checked below: `allowMethods` makes DELETE give 400, `jspWhiteList` lets
		// `ok.jsp` pass and gives `secret.jsp` 403, `urlMap` with `basePath` rewrites `a.jsp`,
		// `indexPage` is the target of the root page, and `domain` appears in the rewritten
		// cookies.
		copyWebapp("allowMethods", "get, post", "jspWhiteList", "redirect.jsp,ok.jsp", "urlMap", "a.jsp=/vision/target.jsp?x=1",
				"basePath", "/base", "indexPage", "/vision/index.jsp", "domain", "127.0.0.1");
		start();
		login("");
		int port1 = freePort(), port2 = freePort();
		// Each node gets its own new, empty figures file.
		startNode(port1, "node1", Files.createTempFile("figures", ".txt"));
		startNode(port2, "node2", Files.createTempFile("figures", ".txt"));
		id1 = addNode("node1", "http://127.0.0.1:" + port1);
		id2 = addNode("node2", "http://127.0.0.1:" + port2);
		// The tests start only once both nodes read status 2 after being set to 1.
		setNodeStatus(id1, 1);
		setNodeStatus(id2, 1);
		waitFor(() -> statusOf(id1) == 2 && statusOf(id2) == 2);
	}

	@AfterClass
	public static void stopApp() throws Exception {
		stop();
	}

	/**
	 * With a non-null cookie, the request carries `FQServerIndex` set to that value. With null, it
	 * carries no cookie at all.
	 */
	static HttpResponse<String> browse(String path, String cookie) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
		return send(browser, cookie == null ? request : request.header("Cookie", "FQServerIndex=" + cookie));
	}

	/**
	 * A node's echo starts with "node=NAME". For any other body, such as a JSON error, the first
	 * line is returned as it is.
	 */
	static String node(HttpResponse<String> response) {
		return response.body().split("\n")[0];
	}

	@Test
	public void a_roundRobinStickinessPostAndRedirect() throws Exception {
		// Two cookieless requests must reach two different nodes. Each answer must set
		// `FQServerIndex` to its node's id, and the first Set-Cookie, which the echo path issues
		// with `Path=/vision`, must come back with the configured domain and `Path=/`.
		Set<String> seen = new HashSet<>();
		for (int i = 0; i < 2; i++) {
			HttpResponse<String> response = browse("/page", null);
			// Any answer not from node1 is taken as node2's.
			String id = node(response).equals("node=node1") ? id1 : id2;
			assertTrue(response.headers().allValues("Set-Cookie").toString(),
					response.headers().allValues("Set-Cookie").contains("FQServerIndex=" + id + ";domain=127.0.0.1; path=/"));
			assertTrue(response.headers().allValues("Set-Cookie").toString(),
					response.headers().allValues("Set-Cookie").get(0).endsWith("; domain=127.0.0.1;Path=/; HttpOnly"));
			seen.add(node(response));
		}
		assertEquals(2, seen.size());
		// the client's forwarded-for is kept before its own address, and its proxyUrl is replaced
		String forwarded = send(browser, HttpRequest.newBuilder(URI.create(base + "/page")).header("X-Forwarded-For", "203.0.113.5")
				.header("proxyUrl", "http://other")).body();
		// Header names show up in the JDK server's normalized form, first letter upper-case and
		// the rest lower-case, so "X-forwarded-for" is expected. The client's value must come
		// first, followed by 127.0.0.1.
		assertTrue(forwarded, forwarded.contains("X-forwarded-for=[203.0.113.5,127.0.0.1]") && forwarded.contains("Proxyurl=[" + base + "]"));
		// A cookie naming node1 must win over round robin on every repeat.
		for (int i = 0; i < 3; i++) {
			assertEquals("node=node1", node(browse("/page", id1)));
		}
		// The id given as a query parameter instead of a cookie must also select its node.
		assertEquals("node=node2", node(browse("/page?FQServerIndex=" + id2, null)));

		// The method, raw path, query, custom header and form body must all reach node2 unchanged.
		HttpResponse<String> post = send(browser, HttpRequest.newBuilder(URI.create(base + "/report/run?q=3"))
				.header("Cookie", "FQServerIndex=" + id2).header("X-Test", "yes").header("X-Forwarded-For", "203.0.113.5")
				.POST(HttpRequest.BodyPublishers.ofString("a=1&b=2")));
		assertEquals(200, post.statusCode());
		assertTrue(post.body(), post.body().startsWith("node=node2\nmethod=POST\npath=/report/run\nquery=q=3\n"));
		assertTrue(post.body(), post.body().contains("X-test=[yes]") && post.body().endsWith("body=a=1&b=2\n"));
		assertTrue(post.body(), post.body().contains("X-forwarded-for=[203.0.113.5,127.0.0.1]"));

		// The node builds Location from the Host header it received, and the client must see that
		// Location pointing at `base`.
		HttpResponse<String> redirect = browse("/vision/redirect.jsp", id1);
		assertEquals(302, redirect.statusCode());
		assertEquals(base + "/vision/index.jsp", redirect.headers().firstValue("Location").get());
	}

	@Test
	public void b_sessionSuffixOptionsDownNodesAndNoNode() throws Exception {
		// The name after the last dot of a session id picks the node, whether it is sent as a
		// `jsessionid` path parameter or as either query parameter.
		assertEquals("node=node2", node(browse("/x;jsessionid=ABC.node2", null)));
		assertEquals("node=node1", node(browse("/x?biofficeCookie=ABC.node1", null)));
		assertEquals("node=node2", node(browse("/x?quararixCookie=ABC.node2", null)));

		// sticky or round robin alike
		for (String cookie : new String[] { id1, null }) {
			// The whitelist and URL map must give the same result with a node cookie and without
			// one.
			assertEquals(403, browse("/vision/secret.jsp", cookie).statusCode());
			String mapped = browse("/any/a.jsp?y=2", cookie).body();
			// The mapped path gets the base path in front, and the mapped query `x=1` comes before
			// the request's own `y=2`.
			assertTrue(mapped, mapped.contains("path=/base/vision/target.jsp\nquery=x=1&y=2\n"));
		}
		assertEquals("node=node1", node(browse("/vision/ok.jsp", id1)));
		// The root page points the browser at the configured index page through a script.
		assertTrue(browse("/", null).body().contains("location.href='/vision/index.jsp'"));
		assertEquals(400, send(browser, HttpRequest.newBuilder(URI.create(base + "/x")).DELETE()).statusCode());

		// the node stopped comes first in the suffix list; until it is marked down its slot there stays empty
		String[] ids = { id1, id2 };
		// Picks the node listed first in `statusTable`. For example, `gone` = 0 gives `up` =
		// "node2", and `gone` = 1 gives "node1".
		int gone = statusTable().keys().next().equals(id1) ? 0 : 1;
		String up = "node" + (2 - gone);
		stopNode(gone);
		// The timeout bounds the wait, so a stalled proxy fails the test instead of hanging it.
		HttpRequest.Builder stale = HttpRequest.newBuilder(URI.create(base + "/x;jsessionid=ABC.gone")).timeout(Duration.ofSeconds(10));
		assertEquals(500, send(browser, stale).statusCode());
		assertEquals("node=" + up, node(browse("/x;jsessionid=ABC." + up, null)));
		// Round robin below is checked only after the stopped node reads status 4.
		waitFor(() -> statusOf(ids[gone]) == 4);
		for (int i = 0; i < 3; i++) {
			assertEquals("node=" + up, node(browse("/page", null)));
		}
		// With the remaining node at status 0, no node is left, and the proxy must answer with
		// JSON carrying `retCode` -2.
		setNodeStatus(ids[1 - gone], 0);
		assertEquals(-2, net.sf.json.JSONObject.fromObject(browse("/page", null).body()).getInt("retCode"));
	}
}
