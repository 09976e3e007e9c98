/*
 * Holds system settings as a plain bean: two login accounts, three time values, outgoing mail
 * settings, five limit values and two log options. Values come in through the no-argument
 * constructor plus setters, or through the all-field constructor, and go out through getters and
 * toString. Nothing is validated or derived.
 */
package quararix.freequery.model;

public class SystemConfig {
	private String id;
	/**
	 * With the no-argument constructor, both accounts default to user name "admin" with an empty
	 * password.
	 */
	private String user  ="admin";
	private String password = "";
	
	private String manageruser  ="admin";
	private String managerpassword = "";
	
	/**
	 * These three fields have package access, so code in the same package can read or change them
	 * without the getters.
	 */
	int recheckTime=30;
	int sessionTime=20;
	int heartTime=10;
	
	private String fromEmail;
	/**
	 * The TLS and SSL flags are stored as ints, not booleans, and hold whatever number a setter or
	 * the constructor passes.
	 */
	private int autoTLS;
	private int autoSSL;
	private String fromPwd;
	private String toEmails;
	private String smtpURL;
	/**
	 * The port is kept as a String, like smtpURL, rather than as a number.
	 */
	private String smtpPort;
	
	/**
	 * Four limits default to 90 and gcMax to 10; the setters accept any int, including negatives.
	 */
	private int resMax=90;
	private int cpuMax=90;
	private int gcMax=10;
	private int poolMax=90;
	private int bussnessDBMax=90;
	
	private int autoLog=0;
	private int logPeriod=300;
	
	public SystemConfig() {
		super();
	}

	/**
	 * Assigns all 22 fields from its arguments, so the field defaults above apply only to the
	 * no-argument constructor, and a null string argument is stored as null.
	 */
	public SystemConfig(String id, String user, String password,
			String manageruser, String managerpassword, int recheckTime,
			int sessionTime, int heartTime, String fromEmail, int autoTLS, int autoSSL, String fromPwd,
			String toEmails, String smtpURL, String smtpPort, int resMax,
			int cpuMax, int gcMax, int poolMax, int bussnessDBMax, 
			int autoLog, int logPeriod) {
		super();
		this.id = id;
		this.user = user;
		this.password = password;
		this.manageruser = manageruser;
		this.managerpassword = managerpassword;
		this.recheckTime = recheckTime;
		this.sessionTime = sessionTime;
		this.heartTime = heartTime;
		this.fromEmail = fromEmail;
		this.autoTLS = autoTLS;
		this.autoSSL = autoSSL;
		this.fromPwd = fromPwd;
		this.toEmails = toEmails;
		this.smtpURL = smtpURL;
		this.smtpPort = smtpPort;
		this.resMax = resMax;
		this.cpuMax = cpuMax;
		this.gcMax = gcMax;
		this.poolMax = poolMax;
		this.bussnessDBMax = bussnessDBMax;
		this.autoLog = autoLog;
		this.logPeriod = logPeriod;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Setters store the given value as is, with no trimming, null check or range check.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public int getRecheckTime() {
		return recheckTime;
	}

	public void setRecheckTime(int recheckTime) {
		this.recheckTime = recheckTime;
	}

	public int getSessionTime() {
		return sessionTime;
	}

	public void setSessionTime(int sessionTime) {
		this.sessionTime = sessionTime;
	}

	public int getHeartTime() {
		return heartTime;
	}

	public void setHeartTime(int heartTime) {
		this.heartTime = heartTime;
	}

	public String getFromEmail() {
		return fromEmail;
	}

	public void setFromEmail(String fromEmail) {
		this.fromEmail = fromEmail;
	}

	public String getFromPwd() {
		return fromPwd;
	}

	public void setFromPwd(String fromPwd) {
		this.fromPwd = fromPwd;
	}

	public String getToEmails() {
		return toEmails;
	}

	public void setToEmails(String toEmails) {
		this.toEmails = toEmails;
	}

	public String getSmtpURL() {
		return smtpURL;
	}

	public void setSmtpURL(String smtpURL) {
		this.smtpURL = smtpURL;
	}

	public String getSmtpPort() {
		return smtpPort;
	}

	public void setSmtpPort(String smtpPort) {
		this.smtpPort = smtpPort;
	}

	public int getResMax() {
		return resMax;
	}

	public void setResMax(int resMax) {
		this.resMax = resMax;
	}

	public int getCpuMax() {
		return cpuMax;
	}

	public void setCpuMax(int cpuMax) {
		this.cpuMax = cpuMax;
	}

	public int getGcMax() {
		return gcMax;
	}

	public void setGcMax(int gcMax) {
		this.gcMax = gcMax;
	}

	public int getAutoLog() {
		return autoLog;
	}

	public void setAutoLog(int autoLog) {
		this.autoLog = autoLog;
	}

	public int getLogPeriod() {
		return logPeriod;
	}

	public void setLogPeriod(int logPeriod) {
		this.logPeriod = logPeriod;
	}

	public String getManageruser() {
		return manageruser;
	}

	public void setManageruser(String manageruser) {
		this.manageruser = manageruser;
	}

	public String getManagerpassword() {
		return managerpassword;
	}

	public void setManagerpassword(String managerpassword) {
		this.managerpassword = managerpassword;
	}

	public int getPoolMax() {
		return poolMax;
	}

	public void setPoolMax(int poolMax) {
		this.poolMax = poolMax;
	}

	public int getBussnessDBMax() {
		return bussnessDBMax;
	}

	public void setBussnessDBMax(int bussnessDBMax) {
		this.bussnessDBMax = bussnessDBMax;
	}
	
	public int getAutoTLS() {
		return autoTLS;
	}

	public void setAutoTLS(int autoTLS) {
		this.autoTLS = autoTLS;
	}

	public int getAutoSSL() {
		return autoSSL;
	}

	public void setAutoSSL(int autoSSL) {
		this.autoSSL = autoSSL;
	}

	/**
	 * Lists all fields in declaration order, with password, managerpassword and fromPwd printed as
	 * stored.
	 */
	@Override
	public String toString() {
		return "SystemConfig [id=" + id + ", user=" + user + ", password="
				+ password + ", manageruser=" + manageruser
				+ ", managerpassword=" + managerpassword + ", recheckTime="
				+ recheckTime + ", sessionTime=" + sessionTime + ", heartTime="
				+ heartTime + ", fromEmail=" + fromEmail + ", autoTLS=" + autoTLS + ", autoSSL=" + autoSSL
				+ ", fromPwd=" + fromPwd + ", toEmails=" + toEmails
				+ ", smtpURL=" + smtpURL + ", smtpPort=" + smtpPort
				+ ", resMax=" + resMax + ", cpuMax=" + cpuMax + ", gcMax="
				+ gcMax + ", poolMax=" + poolMax + ", bussnessDBMax="
				+ bussnessDBMax + ", autoLog="
				+ autoLog + ", logPeriod=" + logPeriod + "]";
	}
	
}
