/*
 * Sends one alert email about a node that went down, built from the ServerNodeStatus given to the
 * constructor. It reads the mail settings from SystemConfigUtil.systemConfig and builds an HTML
 * table holding the node's name, address and error time. It then hands a JSON description of the
 * mail, together with the SMTP server and sender login, to SendToMailComponent.
 * ServerNodeStatusSchedule.addEmailTimer runs it once on a plain thread, not on a Timer.
 */
package quararix.task;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import quararix.component.SendToMailComponent;
import quararix.freequery.model.ServerNodeStatus;
import quararix.freequery.model.SystemConfig;
import net.sf.json.JSONObject;
import quararix.util.StringUtil;

public class SendMailTask extends TimerTask {

	private ServerNodeStatus servenodeStatus = null;

	public SendMailTask(ServerNodeStatus servenodeStatus) {
		this.servenodeStatus = servenodeStatus;
	}

	public SendMailTask() {
		super();
	}

	@Override
	public void run() {
		// 获取系统配置
		SystemConfig systemConfig = SystemConfigUtil.systemConfig;
		// If no config is loaded, or if any of the recipients, sender, sender password or SMTP
		// server settings is blank, no mail is sent and nothing is logged.
		if (systemConfig != null) {
			if (StringUtil.isNullOrEmpty(systemConfig.getToEmails())
					|| StringUtil.isNullOrEmpty(systemConfig.getFromEmail())
					|| StringUtil.isNullOrEmpty(systemConfig.getFromPwd())
					|| StringUtil.isNullOrEmpty(systemConfig.getToEmails())
					|| StringUtil.isNullOrEmpty(systemConfig.getSmtpURL())) {
				return;
			}
			// The keys title, text, mailList, doZip, smtpPort, autoTLS and autoSSL are passed to
			// SendToMailComponent as a single JSON string.
			JSONObject sendSeeting = new JSONObject();
			sendSeeting.put("title", this.servenodeStatus.getName() + "出现异常[紧急]");
			String template = "<div style='font-size:22px'>尊敬的用户，您好!<br/><table border='1' cellspacing='0' cellpadding='0'><tr align='center'><td style='width:150px;'>服务名称</td><td  style='width:280px;'>ip地址</td><td  style='width:180px;'>异常时间</td></tr>";
			String tbody = "<tr align='center'><td style='width:150px;'>"
					+ this.servenodeStatus.getName()
					+ "</td><td  style='width:280px;'>"
					+ this.servenodeStatus.getIp()
					+ "</td><td  style='width:180px;'>"
					+ this.servenodeStatus.getErrorTime() + "</td></tr>";
			template += tbody + "</table></br>请您及时处理!</div>";
			sendSeeting.put("text", template);
			sendSeeting.put("mailList", systemConfig.getToEmails());
			sendSeeting.put("doZip", true);
			sendSeeting.put("smtpPort", systemConfig.getSmtpPort());
			sendSeeting.put("autoTLS", systemConfig.getAutoTLS());
			sendSeeting.put("autoSSL", systemConfig.getAutoSSL());
			String mailServer = systemConfig.getSmtpURL();
			String fromAddress = systemConfig.getFromEmail();
			String password = systemConfig.getFromPwd();
			Map<String, String> paramValueMap = new HashMap<String, String>();
			SendToMailComponent smc = new SendToMailComponent(sendSeeting
					.toString(), null, paramValueMap);
			smc.send(mailServer, fromAddress, password);
		}
	}

}
