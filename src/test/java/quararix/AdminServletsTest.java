package quararix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static quararix.AppSupport.*;

import java.nio.file.Files;
import java.nio.file.Path;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Start, log in, settings, server nodes, status table, outage records. */
public class AdminServletsTest {

	static String startNodeIp;

	@BeforeClass
	public static void startApp() throws Exception {
		copyWebapp();
		int port = freePort();
		startNode(port, "atstart", Files.createTempFile("figures", ".txt"));
		startNodeIp = "http://127.0.0.1:" + port;
		Path config = webapp.resolve("WEB-INF/serverconfig.xml");
		// Replaces the empty servers element of the copied config with one server of status 1. If
		// the template has no <servers/>, the file stays as it was and the startup test times out.
		Files.writeString(config, Files.readString(config).replace("<servers/>", "<servers><server><id>s0</id><name>atstart</name><ip>"
				+ startNodeIp + "</ip><status>1</status><createTime>t</createTime><modifyTime>t</modifyTime></server></servers>"));
		start();
	}

	@AfterClass
	public static void stopApp() throws Exception {
		stop();
	}

	@Test
	public void startChecksEnabledNodesOfTheConfigFile() throws Exception {
		login("");
		// Status 2 in the status table means the check reached the node; waitFor polls for up to
		// 30 s.
		waitFor(() -> statusOf("s0") == 2);
	}

	/**
	 * Reads the session id from the shared client's cookie store; get throws when no JSESSIONID
	 * cookie exists yet.
	 */
	static String sessionCookie() {
		return ((java.net.CookieManager) client.cookieHandler().get()).getCookieStore().getCookies().stream()
				.filter(cookie -> cookie.getName().equals("JSESSIONID")).findFirst().get().getValue();
	}

	@Test
	public void loginLogoutAndFilter() throws Exception {
		// Logs out first, so the filter checks run without a session whatever ran before.
		call("/manager/login", "method", "loginout");
		for (String path : new String[] { "/manager/config", "/manager/servernode", "/manager/servernodestatus", "/manager/downnode" }) {
			// The same method name goes to all four paths; the answer comes before any method is
			// dispatched.
			JSONObject answer = call(path, "method", "queryServernode");
			assertEquals(-1, answer.getInt("retcode"));
			assertEquals("未登录!", answer.getString("msg"));
		}
		// A request with no password field answers -33, unlike the -1 given for a wrong password.
		assertEquals(-33, call("/manager/login", "user", "admin").getInt("retcode"));
		assertEquals(-1, login("wrong").getInt("retcode"));
		assertEquals(-1, call("/manager/servernode", "method", "queryServernode").getInt("retcode"));
		String session = sessionCookie();
		// The default empty password answers 100, whereas a set password answers 0 in the settings
		// test.
		assertEquals(100, login("").getInt("retcode"));
		// A successful login replaces the session id.
		assertNotEquals(session, sessionCookie());
		assertEquals(0, call("/manager/servernode", "method", "queryServernode").getInt("retcode"));
		call("/manager/login", "method", "loginout");
		assertEquals(-1, call("/manager/servernode", "method", "queryServernode").getInt("retcode"));
	}

	@Test
	public void settingsAreUsedAtOnceAndSurviveARestart() throws Exception {
		login("");
		JSONObject defaults = call("/manager/config", "method", "getConfig").getJSONObject("result");
		// Defaults before any save: heartTime 10 and no recipients.
		assertEquals(10, defaults.getInt("heartTime"));
		assertEquals("", defaults.getString("toEmails"));
		assertEquals(0, call("/manager/config", "method", "saveConfig", "user", "admin", "password", "secret", "heartTime", "7",
				"gcMax", "55", "toEmails", "a@localhost;b@localhost", "smtpPort", "").getInt("retcode"));
		// The old empty password is refused right after saving, with no restart.
		assertEquals(-1, login("").getInt("retcode"));
		assertEquals(0, login("secret").getInt("retcode"));
		// Restarts, so the values must now come from the file.
		stop();
		start();
		assertEquals(0, login("secret").getInt("retcode"));
		JSONObject saved = call("/manager/config", "method", "getConfig").getJSONObject("result");
		assertEquals(7, saved.getInt("heartTime"));
		assertEquals(55, saved.getInt("gcMax"));
		assertEquals("a@localhost;b@localhost", saved.getString("toEmails"));
		// An empty value that was sent and a field that was never sent both read back as empty
		// strings.
		assertEquals("", saved.getString("smtpPort"));
		assertEquals("", saved.getString("fromEmail"));
		// No empty id element is written to the file.
		assertFalse(Files.readString(webapp.resolve("WEB-INF/serverconfig.xml")).contains("<id></id>"));
		// Puts back the empty password that the other tests log in with.
		call("/manager/config", "method", "saveConfig", "user", "admin", "password", "");
	}

	@Test
	public void serverNodesAndTheirStatus() throws Exception {
		login("");
		String node = "/manager/servernode";
		// These nodes are not enabled, so nothing checks their addresses.
		String id = addNode("first", "http://127.0.0.1:1");
		String other = addNode("second", "http://127.0.0.1:2");
		// checkServernode refuses a name or an address already used by another node, and accepts
		// new ones.
		assertEquals(-1, call(node, "method", "checkServernode", "servername", "first", "serverip", "http://x").getInt("retcode"));
		assertEquals(-1, call(node, "method", "checkServernode", "servername", "x", "serverip", "http://127.0.0.1:2").getInt("retcode"));
		assertEquals(0, call(node, "method", "checkServernode", "servername", "x", "serverip", "http://x").getInt("retcode"));
		// An update may not take another node's name.
		assertEquals(-1, call(node, "method", "updateServernode", "id", id, "servername", "second", "serverip", "http://y").getInt("retcode"));
		assertEquals(0, call(node, "method", "updateServernode", "id", id, "servername", "renamed", "serverip", startNodeIp + "/").getInt("retcode"));
		JSONArray rows = call(node, "method", "queryServernode").getJSONArray("rows");
		assertTrue(rows.toString(), rows.toString().contains("\"name\":\"renamed\""));
		setNodeStatus(id, 1);
		waitFor(() -> statusOf(id) == 2);
		// The node list keeps the configured status 1, while the status table shows 2.
		assertTrue(call(node, "method", "queryServernode").toString().contains("\"status\":1"));
		setNodeStatus(id, 0);
		// Disabling drops the status entry at once, with no wait.
		assertEquals(0, statusOf(id));
		call(node, "method", "deleteServernode", "id", other);
		assertFalse(call(node, "method", "queryServernode").toString().contains("second"));
	}

	@Test
	public void outageRecordsArePagedFilteredAndCounted() throws Exception {
		login("");
		String down = "/manager/downnode";
		call(down, "method", "saveDownNodeInfo", "servername", "pagedA", "serverip", "http://a");
		// Over one second apart, so pagedA's creation time falls in an earlier second than B's and
		// C's.
		Thread.sleep(1100);
		call(down, "method", "saveDownNodeInfo", "servername", "pagedB", "serverip", "http://b");
		call(down, "method", "saveDownNodeInfo", "servername", "pagedC", "serverip", "http://c");
		JSONObject page = call(down, "method", "queryDownNode", "page", "1", "rows", "2", "search", "paged");
		assertEquals(3, page.getInt("total"));
		assertEquals(2, page.getJSONArray("rows").length());
		// Rows come newest first: page 1 of size 2 holds B and C, and page 2 holds only pagedA.
		assertFalse(page.toString().contains("pagedA"));
		JSONObject last = call(down, "method", "queryDownNode", "page", "2", "rows", "2", "search", "paged");
		assertEquals(1, last.getJSONArray("rows").length());
		assertEquals("pagedA", last.getJSONArray("rows").getJSONObject(0).getString("name"));
		// Each filter gives start, end, search and the expected count, and an empty bound is open.
		// For example, a start in 2999 with no search matches 0 of all records. Search matches
		// part of the name, so paged finds all three records.
		String future = "2999-01-01 00:00:00", past = "2000-01-01 00:00:00";
		String[][] filters = { { past, "", "pagedB", "1" }, { "", future, "pagedB", "1" }, { past, future, "paged", "3" },
				{ future, "", "", "0" }, { "", past, "", "0" }, { past, future, "none", "0" } };
		for (String[] filter : filters) {
			JSONObject answer = call(down, "method", "queryDownNode", "startTime", filter[0], "endTime", filter[1], "search", filter[2]);
			// The joined filter names the failing case.
			assertEquals(String.join(",", filter), Integer.parseInt(filter[3]), answer.getInt("total"));
			assertEquals(String.join(",", filter), Integer.parseInt(filter[3]), answer.getJSONArray("rows").length());
		}
	}
}
