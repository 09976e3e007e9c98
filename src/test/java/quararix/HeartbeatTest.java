package quararix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static quararix.AppSupport.*;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.internet.MimeMessage;

import net.sf.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/** Heartbeat with busy monitor; outage record, recheck, alert mail and recovery. */
public class HeartbeatTest {

	static GreenMail mail;

	@BeforeClass
	public static void startApp() throws Exception {
		// Authentication is off, so the fromPwd sent in the settings is never checked.
		mail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", "smtp"))
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		mail.start();
		copyWebapp();
		start();
		login("");
		saveSettings("ops@localhost;boss@localhost");
	}

	static void saveSettings(String toEmails) throws Exception {
		call("/manager/config", "method", "saveConfig", "user", "admin", "password", "", "manageruser", "mgr",
				"managerpassword", "mpw", "heartTime", "1", "recheckTime", "1", "autoLog", "1", "logPeriod", "60",
				"gcMax", "50", "resMax", "50", "poolMax", "50", "bussnessDBMax", "50", "fromEmail", "proxy@localhost",
				"fromPwd", "pw", "toEmails", toEmails, "smtpURL", "127.0.0.1", "smtpPort", "" + mail.getSmtp().getPort());
	}

	@AfterClass
	public static void stopApp() throws Exception {
		stop();
		mail.stop();
	}

	@Test
	public void busyNodeGetsOneStartmonitorAndOneStopmonitor() throws Exception {
		Path figures = Files.createTempFile("figures", ".txt");
		// Values equal to the limit of 50 count as normal, so the node reaches status 2.
		Files.writeString(figures, "gcUsage=50\nresUsage=50\ndb1=50");
		int port = freePort();
		Path log = startNode(port, "busy", figures);
		String id = addNode("busy", "http://127.0.0.1:" + port);
		setNodeStatus(id, 1);
		waitFor(() -> statusOf(id) == 2);
		assertTrue(Files.readString(log).contains("heart user=mgr password=mpw autoLog=1"));
		// the first check that fails gives the eventType: GC 1, memory 2, pools 3, business databases 4
		String[] busy = { "gcUsage=51\nresUsage=90", "resUsage=51\nExecutedReportPoolUsage=90", "BusinessViewBOPoolUsage=51\ndb1=90",
				"db1=51" };
		// With limits of 50, the 51 is what fails first in each entry. For example, resUsage=51
		// gives eventType 2 even though the pool figure of 90 is higher.
		for (int i = 0; i < busy.length; i++) {
			int eventType = i + 1;
			Files.writeString(figures, busy[i]);
			waitFor(() -> statusOf(id) == 3 && count(log, "startmonitor eventType=" + eventType + " seconds=60") == 1);
			// 2.5 s spans more heartbeats; a count still equal to eventType shows there is one
			// startmonitor per busy spell.
			Thread.sleep(2500);
			assertEquals(eventType, count(log, "startmonitor"));
			Files.writeString(figures, "gcUsage=50");
			// One stopmonitor was logged before the loop, so after recovery number i + 1 the count
			// is eventType + 1.
			waitFor(() -> statusOf(id) == 2 && count(log, "stopmonitor") == eventType + 1);
		}
		Thread.sleep(2500);
		// Four recoveries plus that earlier stopmonitor make 5.
		assertEquals(5, count(log, "stopmonitor"));
		assertEquals(4, count(log, "startmonitor"));

		// an update of an enabled node moves its heartbeat to the new address
		int newPort = freePort();
		Path moved = startNode(newPort, "busy", figures);
		call("/manager/servernode", "method", "updateServernode", "id", id, "servername", "busy", "serverip", "http://127.0.0.1:" + newPort);
		waitFor(() -> count(moved, "heart user") > 0 && statusOf(id) == 2);
		// The old address gets no further heartbeat after the move.
		int before = count(log, "heart user");
		Thread.sleep(2500);
		assertEquals(before, count(log, "heart user"));
	}

	@Test
	public void downNodeIsRecordedMailedRecheckedAndRecovers() throws Exception {
		int port = freePort();
		Path figures = Files.createTempFile("figures", ".txt");
		startNode(port, "down1", figures);
		String id = addNode("down1", "http://127.0.0.1:" + port);
		setNodeStatus(id, 1);
		waitFor(() -> statusOf(id) == 2);
		stopNode(nodes.size() - 1);
		waitFor(() -> statusOf(id) == 4);
		// Kept so the outage time can be found in the mail bodies.
		String errorTime = statusTable().getJSONObject(id).getString("errorTime");
		JSONObject records = call("/manager/downnode", "method", "queryDownNode", "search", "down1");
		assertEquals(1, records.getInt("total"));
		assertEquals("http://127.0.0.1:" + port, records.getJSONArray("rows").getJSONObject(0).getString("ip"));
		// One message per recipient.
		waitFor(() -> mail.getReceivedMessages().length == 2);
		for (MimeMessage message : mail.getReceivedMessages()) {
			// Drops quoted-printable soft line breaks so long values are not split.
			String body = GreenMailUtil.getBody(message).replaceAll("=\r?\n", "");
			assertTrue(message.getSubject().startsWith("down1"));
			assertTrue(body.contains("down1") && body.contains("http://127.0.0.1:" + port) && body.contains(errorTime));
		}

		// Same port, so the recheck finds the node again.
		Path log = startNode(port, "down1", figures);
		waitFor(() -> statusOf(id) == 2);
		int heartbeats = count(log, "heart user");
		// More than one new heartbeat shows that regular beats have resumed.
		waitFor(() -> count(log, "heart user") > heartbeats + 1);

		// no recipients: down without a mail; disabled while down: no more rechecks
		saveSettings("");
		stopNode(nodes.size() - 1);
		waitFor(() -> statusOf(id) == 4);
		// Disabled while down: its status entry goes at once.
		setNodeStatus(id, 0);
		assertEquals(0, statusOf(id));
		Path quiet = startNode(port, "down1", figures);
		Thread.sleep(2500);
		assertEquals(0, count(quiet, "heart user"));
		assertEquals(2, mail.getReceivedMessages().length);
		// The second outage is recorded even though no mail is sent.
		assertEquals(2, call("/manager/downnode", "method", "queryDownNode", "search", "down1").getInt("total"));

		// deleted while down
		setNodeStatus(id, 1);
		waitFor(() -> statusOf(id) == 2);
		stopNode(nodes.size() - 1);
		waitFor(() -> statusOf(id) == 4);
		// Deleting a down node drops its status entry.
		call("/manager/servernode", "method", "deleteServernode", "id", id);
		assertEquals(0, statusOf(id));
		Path gone = startNode(port, "down1", figures);
		Thread.sleep(2500);
		assertEquals(0, count(gone, "heart user"));
		// Restores the recipients that were saved before the class.
		saveSettings("ops@localhost;boss@localhost");
	}
}
