/*
 * Tests the mail component and the multipart email against an in-process GreenMail SMTP server.
 * Each test must call `startMail` first, because `startMail` stores the server in `mail` and
 * `stopMail` stops it after the test. The tests send mail, read the messages back from GreenMail
 * and check the subject macros, the number of recipients, the attachment names and contents, and
 * the error codes thrown for bad settings, bad logins and no server.
 */
package quararix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import quararix.component.QuararixMultiPartEmail;
import quararix.component.SendToMailComponent;

/** The mail component against GreenMail. */
public class SendToMailComponentTest {

	/**
	 * The server of the test now running.
	 */
	GreenMail mail;

	/**
	 * With `auth` false, the server accepts mail without a login, which is why the sends in the
	 * first two tests pass an empty password.
	 */
	GreenMail startMail(int port, boolean auth) throws Exception {
		mail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
		if (!auth) {
			mail.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		}
		mail.start();
		return mail;
	}

	@After
	public void stopMail() {
		mail.stop();
	}

	/**
	 * Builds the component's JSON setting. The title and text carry macros, `doZip` is on, TLS and
	 * SSL are off, and the port is written as a string. For example, task "Sales" with
	 * `region`=North should give the subject "Sales report " followed by today as yyyyMMdd, and
	 * the text "<b>North</b> at " followed by the time.
	 */
	static String setting(int port, String mailList) {
		return "{\"title\":\"%TASKNAME report %DATE\",\"text\":\"<b>%GETPARAMVALUE_region</b> at %TIME\",\"mailList\":\""
				+ mailList + "\",\"doZip\":true,\"smtpPort\":\"" + port + "\",\"autoTLS\":0,\"autoSSL\":0}";
	}

	/** Attachment names and, for a zip, the names it holds. */
	static List<String> attachments(MimeMessage message) throws Exception {
		List<String> names = new ArrayList<>();
		MimeMultipart multipart = (MimeMultipart) message.getContent();
		// Starts at index 1, skipping part 0, which holds the message text.
		for (int i = 1; i < multipart.getCount(); i++) {
			BodyPart part = multipart.getBodyPart(i);
			names.add(part.getFileName());
			// A zip adds its own name and then one "entry:content" item per entry, so `r.txt.zip`
			// gives "r.txt.zip" followed by "r.txt:figures". Any other attachment adds its name
			// and then its content.
			if (part.getFileName().endsWith(".zip")) {
				ZipInputStream zip = new ZipInputStream(part.getInputStream());
				for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
					// On a zip stream, `readAllBytes` stops at the end of the current entry, so
					// the contents of one entry never run into the next.
					names.add(entry.getName() + ":" + new String(zip.readAllBytes()));
				}
			} else {
				names.add(new String(part.getInputStream().readAllBytes()));
			}
		}
		return names;
	}

	@Test
	public void sendsMacrosRecipientsAndAttachmentsZippedOrNot() throws Exception {
		// a plain address list leaves the SMTP port at 25
		int port = startMail(25, false).getSmtp().getPort();
		// A temp folder holding a report file plus a subfolder with one file of its own.
		Path dir = Files.createTempDirectory("mail");
		Path report = Files.writeString(dir.resolve("r.txt"), "figures");
		Path folder = Files.createDirectory(dir.resolve("folder"));
		Files.writeString(folder.resolve("f.txt"), "inside");

		// Two addresses separated by a semicolon are expected to give two received messages.
		SendToMailComponent zipped = new SendToMailComponent(setting(port, "a@localhost;b@localhost"), "Sales", Map.of("region", "North"));
		zipped.attachFile(report.toFile());
		// A folder is attached as a single zip named after it.
		zipped.attachPath(folder.toString());
		zipped.send("127.0.0.1", "proxy@localhost", "");
		assertEquals(2, mail.getReceivedMessages().length);
		MimeMessage first = mail.getReceivedMessages()[0];
		assertEquals("Sales report " + new SimpleDateFormat("yyyyMMdd").format(new Date()), first.getSubject());
		assertTrue(GreenMailUtil.getBody(first).contains("<b>North</b> at "));
		assertEquals(List.of("r.txt.zip", "r.txt:figures", "folder.zip", "f.txt:inside"), attachments(first));
		// The zip is written next to the source file and is still there after sending.
		assertTrue(Files.exists(dir.resolve("r.txt.zip")));

		// Three recipients in total: "c" from the string with a trailing semicolon, then "d" and
		// "e". With the first two messages, that makes 5 received, the last at index 4.
		SendToMailComponent plain = new SendToMailComponent("c@localhost;", "T", Map.of());
		plain.addOneAddress("d@localhost");
		plain.addAddresses(new String[] { "e@localhost" });
		plain.setMailTitle("%TASKNAME plain");
		plain.setMailText("text");
		// These paths are attached while zipping is still off, so they arrive unzipped, and the
		// folder arrives as its file. Only `r.txt`, attached after `setNeedZip(true)`, arrives
		// zipped, so the zip flag counts at attach time and not at send.
		plain.attachPaths(new String[] { report.toString(), folder.toString() });
		plain.setNeedZip(true);
		plain.attachFile(report.toFile());
		plain.send("127.0.0.1", "proxy@localhost", "");
		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals(5, received.length);
		assertEquals("T plain", received[4].getSubject());
		assertEquals(List.of("r.txt", "figures", "f.txt", "inside", "r.txt.zip", "r.txt:figures"), attachments(received[4]));
	}

	@Test
	public void getPicHtmlEmbedsThePicture() throws Exception {
		// A free port rather than 25.
		int port = startMail(AppSupport.freePort(), false).getSmtp().getPort();
		File png = File.createTempFile("pic", ".png");
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		QuararixMultiPartEmail email = new QuararixMultiPartEmail();
		email.setHostName("127.0.0.1");
		email.setSmtpPort(port);
		email.setFrom("proxy@localhost");
		email.addTo("a@localhost");
		// With no file, `getPicHtml` returns an empty string and attaches nothing.
		assertEquals("", email.getPicHtml(null));
		String html = email.getPicHtml(png);
		// A readable 3×2 PNG gives its own width and height plus a cid reference.
		assertTrue(html, html.matches("<img width='3' height='2' src=\"cid:\\w+\">"));
		String unreadable = email.getPicHtml(Files.writeString(Files.createTempFile("pic", ".png"), "no picture").toFile());
		// A file that is not an image still gets a cid reference, but with 100% for both width and
		// height.
		assertTrue(unreadable, unreadable.matches("<img width='100%' height='100%' src=\"cid:\\w+\">"));
		email.setHtmlMsg(html);
		email.send();
		String whole = GreenMailUtil.getWholeMessage(mail.getReceivedMessages()[0]);
		// Takes the id out of the img tag and expects a part with that Content-ID, shown inline.
		assertTrue(whole.contains("Content-ID: <" + html.replaceAll(".*cid:(\\w+).*", "$1") + ">"));
		assertTrue(whole.contains("Content-Disposition: inline"));
	}

	/**
	 * Passes only if `send` throws a `QuararixException` whose message is `code`. Any other
	 * exception propagates. `QuararixException` has to be unchecked, since `Runnable.run` declares
	 * none.
	 */
	static void assertFails(String code, Runnable send) {
		try {
			send.run();
			fail("no " + code);
		} catch (QuararixException e) {
			assertEquals(code, e.getMessage());
		}
	}

	@Test
	public void errorCodes() throws Exception {
		// Login is required here, and only the password "right" is valid for this user.
		int port = startMail(AppSupport.freePort(), true).getSmtp().getPort();
		mail.setUser("proxy@localhost", "proxy@localhost", "right");
		SendToMailComponent component = new SendToMailComponent(setting(port, "a@localhost"), "", Map.of());
		// An empty host or an empty user is rejected as a setting error, not as an auth error.
		assertFails("EMAIL_SETTING_ERROR", () -> component.send("", "proxy@localhost", "right"));
		assertFails("EMAIL_SETTING_ERROR", () -> component.send("127.0.0.1", "", "right"));
		assertFails("EMAIL_AUTH_ERROR", () -> component.send("127.0.0.1", "proxy@localhost", "wrong"));
		component.send("127.0.0.1", "proxy@localhost", "right");
		// No server is started on this port, so the send fails with `EMAIL_ERROR`.
		SendToMailComponent nobody = new SendToMailComponent(setting(AppSupport.freePort(), "a@localhost"), "", Map.of());
		assertFails("EMAIL_ERROR", () -> nobody.send("127.0.0.1", "proxy@localhost", ""));
	}
}
