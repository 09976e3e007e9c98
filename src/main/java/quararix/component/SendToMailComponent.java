/*
 * Sends an HTML mail with optional file attachments over SMTP. The constructor parses a JSON
 * setting string into recipients and mail options; if that fails, it treats the string as a plain
 * semicolon-separated address list. attachFile and its path variants queue files, zipping each one
 * right away when zipping is on. send builds a QuararixMultiPartEmail from that state, expands
 * title and text macros, attaches the files, rewrites attachment headers and sends. Mail, encoding
 * and URL failures in send are rethrown as QuararixException with an error code.
 */
package quararix.component;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;

import quararix.QuararixException;
import net.sf.json.JSONObject;
import quararix.util.CommonErrorCode;
import quararix.util.StringUtil;
import quararix.util.ZipUtil;

public class SendToMailComponent {
	private String taskName = "";
	private boolean needZip = false;
	private String charset = "UTF-8";
	private List<String> toAddress;
	private String mailTitle = "%TASKNAME_%DATE%TIME";
	private String mailText = "";
	private List<File> attachFiles;
	private Map<String,String> paramValueMap= new HashMap<String,String>();
	private String smtpPort = "";
	private boolean autoTLS = false;
	private boolean autoSSL = false;

	public SendToMailComponent(String sendSetting, String taskName,Map<String,String> paramValueMap) {
		toAddress = new ArrayList<String>();
		attachFiles = new ArrayList<File>();
		// A null or empty task name becomes "" so that %TASKNAME always has a string to expand to.
		if (StringUtil.isNullOrEmpty(taskName)) {
			taskName = "";
		}
		this.taskName = taskName;
		// The caller's map is stored by reference and read at each send, so later changes to it
		// show up in the next macro expansion.
		this.paramValueMap = paramValueMap;
		String[] tempAddress;
		try {
			JSONObject settingObj = JSONObject.fromString(sendSetting);
			if (settingObj.has("charset")) {
				this.charset = settingObj.getString("charset");
			}
			// doZip, mailList, smtpPort, autoTLS and autoSSL are read without a has() check. If
			// any of these reads throws, the catch below runs, but fields assigned before the
			// throw, such as charset or smtpPort, keep their parsed values.
			this.needZip = settingObj.getBoolean("doZip");
			tempAddress = settingObj.getString("mailList").split(";");
			smtpPort = settingObj.getString("smtpPort");
			// Only the integer 1 turns the option on; 0 or any other number leaves it off.
			if (settingObj.getInt("autoTLS")==1) {
				autoTLS = true;
			}
			if (settingObj.getInt("autoSSL")==1) {
				autoSSL = true;
			}
			if (settingObj.has("title")
					&& !StringUtil.isNullOrEmpty(settingObj.getString("title"))) {
				this.mailTitle = settingObj.getString("title");
			}
			if (settingObj.has("text")
					&& !StringUtil.isNullOrEmpty(settingObj.getString("text"))) {
				this.mailText = settingObj.getString("text");
			}
		} catch (Exception e) {
			// In the fallback, the raw setting is split as an address list, so "a;b" gives two
			// recipients, and zipping is turned off.
			needZip = false;
			tempAddress = sendSetting.split(";");
		}
		// Empty entries from the split, such as the middle one in "a;;b", are kept here and
		// skipped in send.
		for (int i = 0; i < tempAddress.length; i++) {
			toAddress.add(tempAddress[i]);
		}
	}

	/**
	 * 发送邮件
	 * @param mailServer
	 * @param fromAddress
	 * @param password
	 * @return
	 */
	public boolean send(String mailServer, String fromAddress, String password) {
		// A missing password only means no SMTP login is set up below, but a missing server or
		// sender fails before anything is built.
		if (StringUtil.isNullOrEmpty(mailServer)
				|| StringUtil.isNullOrEmpty(fromAddress)) {
			throw new QuararixException(
					CommonErrorCode.EMAIL_SETTING_ERROR);
		}
		try {
			QuararixMultiPartEmail multiPartEmail = new QuararixMultiPartEmail();
			multiPartEmail.setHostName(mailServer);
			// With SSL the port goes to the SSL port setting, and the plain SMTP port below is
			// then set to the same value.
			if (autoSSL) {
				multiPartEmail.setSSL(autoSSL);
				if (!StringUtil.isNullOrEmpty(smtpPort)) {
					multiPartEmail.setSslSmtpPort(smtpPort);
				}
			}
			if (autoTLS) {
				multiPartEmail.setTLS(autoTLS);
			}
			if (!StringUtil.isNullOrEmpty(smtpPort)) {
				// A non-numeric port makes parseInt throw NumberFormatException, which none of the
				// catch clauses below handle.
				multiPartEmail.setSmtpPort(Integer.parseInt(smtpPort));
			}
			if (!StringUtil.isNullOrEmpty(password)) {
				multiPartEmail.setAuthentication(fromAddress, password);
			}
			multiPartEmail.setFrom(fromAddress);
			for (String address : toAddress) {
				if (!StringUtil.isNullOrEmpty(address)) {
					multiPartEmail.addTo(address);
				}
			}
			multiPartEmail.setCharset(this.charset);
			// Macros are expanded here, so %DATE and %TIME reflect when send runs, not when the
			// component was built.
			multiPartEmail.setSubject(getMacroString(this.mailTitle));
			multiPartEmail.setHtmlMsg(getMacroString(this.mailText));
			for (File file : attachFiles) {
			 if (file.isFile()){
				EmailAttachment  emailAttachment = new EmailAttachment();
				// The name is encoded in the mail charset and the bytes are read back as
				// ISO-8859-1, one char per byte; with UTF-8, one Chinese character becomes three
				// chars.
				emailAttachment.setName(new String(file.getName().getBytes(this.charset),"iso-8859-1"));
				emailAttachment.setURL(file.toURL());
				multiPartEmail.attach(emailAttachment);
			 } else {
				//附件为文件夹时，将文件夹下所有的文件作为邮件的附件进行发送
				File[] subFiles = file.listFiles();
				// listFiles returns null when the path is not a directory or cannot be read, which
				// also covers a queued path that no longer exists.
				if (subFiles == null) {
					throw new QuararixException(CommonErrorCode.EMAIL_ERROR);
				}
				for (File subFile : subFiles) {
					EmailAttachment  emailAttachment = new EmailAttachment();
					emailAttachment.setName(new String(subFile.getName().getBytes(this.charset),"iso-8859-1"));
					emailAttachment.setURL(subFile.toURL());
					multiPartEmail.attach(emailAttachment);
				}
			 }
			}
			try {
				MimeMultipart container = multiPartEmail.getQuararixContainer();
				// The loop starts at 1, so the part at index 0 keeps its headers while every later
				// part is given a generic content type and base64 encoding.
				for (int i = 1; i < container.getCount(); i++) {
					BodyPart part = container.getBodyPart(i);
					part.setHeader("charset", null);
					part.setHeader("Content-Type", "content/unknown");
					part.setHeader("Content-Transfer-Encoding", "base64");
				}
			} catch (MessagingException e) {
				throw new QuararixException(CommonErrorCode.EMAIL_ERROR, e);
			}
			multiPartEmail.send();
		} catch (EmailException e) {
			// The cause is matched by class name, so an authentication failure gets its own error
			// code and any other mail error maps to EMAIL_ERROR.
			if (e.getCause() != null && e.getCause().getClass().getName()
					.equals("javax.mail.AuthenticationFailedException")) {
				throw new QuararixException(
						CommonErrorCode.EMAIL_AUTH_ERROR, e);
			}
			throw new QuararixException(CommonErrorCode.EMAIL_ERROR,
					e);
		} catch (UnsupportedEncodingException e) {
			throw new QuararixException(CommonErrorCode.EMAIL_ERROR,
					e);
		} catch (MalformedURLException e) {
			throw new QuararixException(CommonErrorCode.EMAIL_ERROR,
					e);
		}
		// Only true is ever returned, because failures surface as QuararixException.
		return true;
	}

	/**
	 * 设置邮件标题
	 * @param mailTitle
	 */
	public void setMailTitle(String mailTitle) {
		this.mailTitle = mailTitle;
	}

	/**
	 * 设置正文
	 * @param mailText
	 */
	public void setMailText(String mailText) {
		this.mailText = mailText;
	}

	/**
	 * 添加一个收件人
	 * @param address
	 */
	public void addOneAddress(String address) {
		toAddress.add(address);
	}

	/**
	 * 添加多个收件人
	 * @param addresses
	 */
	public void addAddresses(String[] addresses) {
		toAddress.addAll(Arrays.asList(addresses));
	}

	/**
	 * 添加邮件附件
	 * @param fromFile
	 */
	public void attachFile(File fromFile) {
		File sendFile = null;
		// Zipping happens at attach time, so setNeedZip must be called before attachFile to affect
		// a file.
		if (needZip) {
			String baseDir = fromFile.getAbsoluteFile().getParentFile().getAbsolutePath();
			// The archive is written beside the source, e.g. /data/out/report.xls becomes
			// /data/out/report.xls.zip, and only the zip is queued.
			String zipFile = baseDir + "/" + fromFile.getName() + ".zip";
			try {
				ZipUtil.zipFile(fromFile.getAbsolutePath(), zipFile);
				sendFile = new File(zipFile);
			} catch (Exception e) {
				throw new QuararixException(
						CommonErrorCode.EMAIL_ERROR,
						e);
			}
		} else {
			sendFile = fromFile;
		}
		attachFiles.add(sendFile);
	}
	
	/**
	 * 添加邮件路径上的文件作为附件
	 * @param fromFile
	 */
	public void attachPath(String fromFile) {
		// Null paths are ignored, which lets attachPaths pass arrays that contain null entries.
		if (fromFile!=null) {
			this.attachFile(new File(fromFile));
		}
	}
	
	/**
	 * 使用邮件路径集合上的文件作为附件
	 * @param fromFiles
	 */
	public void attachPaths(String[] fromFiles) {
		if (fromFiles!=null) {
			for (String fromFile:fromFiles) {
				this.attachPath(fromFile);
			}
		}
	}

	/**
	 * 替换宏
	 * @param txt
	 * @return
	 */
	private String getMacroString(String txt) {
		String dateString, timeString, taskString;
		dateString = new SimpleDateFormat("yyyyMMdd").format(new Date());
		timeString = new SimpleDateFormat("HHmmss").format(new Date());
		taskString = this.taskName;
		// %TASKNAME is replaced first, so a task name that itself contains %DATE or %TIME gets
		// those expanded too.
		txt = txt.replace("%TASKNAME", taskString);
		txt = txt.replace("%DATE", dateString);
		txt = txt.replace("%TIME", timeString);
		// For example, key "region" with value "north" turns "%GETPARAMVALUE_region" into "north".
		for (Map.Entry<String, String> entry : paramValueMap.entrySet()) {   
			String key = entry.getKey();
			String value = entry.getValue();
			txt = txt.replace("%GETPARAMVALUE_" + key, value);
		}
		return txt;
	}

	/**
	 * 设置是否需要压缩
	 * @param needZip
	 */
	public void setNeedZip(boolean needZip) {
		// Affects only files attached after this call; files queued earlier are already zipped or
		// not.
		this.needZip = needZip;
	}
	
	/**
	 * Manual test entry: builds a JSON setting with two recipients and zipping on, passes a null
	 * task name, and sends with no attachments, so doZip has no effect.
	 */
	public static void main(String[] args){
		JSONObject sendSeeting = new JSONObject();
		sendSeeting.put("title", "test");
		sendSeeting.put("text", "<font color='red'>test</color><br/>aaaaa");
		sendSeeting.put("mailList", "recipient.one@mail.example;recipient.two@corp.example");
		sendSeeting.put("doZip", true);
		sendSeeting.put("smtpPort", "");
		sendSeeting.put("autoSSL", 0);
		sendSeeting.put("autoTLS", 0);
		String mailServer = "smtp.163.com";
		String fromAddress = "sender@mail.example";
		String password = "**********";
		Map<String, String> paramValueMap = new HashMap<String, String>();
		SendToMailComponent smc = new SendToMailComponent(sendSeeting.toString(),null,paramValueMap);
		smc.send(mailServer, fromAddress, password);
	}

}
