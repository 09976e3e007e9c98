/*
 * Reads and writes the system configuration through SystemConfigManager. "getConfig" returns the
 * stored settings as JSON, or a default SystemConfig when none is stored. "saveConfig" parses
 * every setting from the request parameters and saves them all in one call. Replies use retcode 0,
 * or -1 with the exception message.
 */
package quararix.freequery.proxy;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import quararix.freequery.model.SystemConfig;
import quararix.freequery.server.SystemConfigManager;
import net.sf.json.JSONObject;
import quararix.util.ConfigHelper;
import quararix.util.ResponseUtil;
import quararix.util.StringUtil;

/**
 * 配置管理模块
 *
 */
public class SystemConfigServlet extends HttpServlet {

	private static final Logger logger = Logger.getLogger(SystemConfigServlet.class);

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException  {
		String  method = req.getParameter("method");
		// A missing or unknown method leaves the response without a body.
		if(StringUtil.isNullOrEmpty(method))
			return;
    	if(method.equals("saveConfig")){
    		saveConfig(req, resp);
    	}
    	else if(method.equals("getConfig"))
    		getConfig(req, resp);
	}
	
	public void saveConfig(HttpServletRequest req , HttpServletResponse resp) {
		JSONObject result = new JSONObject();
		try {
			ConfigHelper.setContext(getServletContext());
    		//参数
    		String user = req.getParameter("user"); 
    		String password = req.getParameter("password"); 
    		String manageruser = req.getParameter("manageruser");
    		String managerpassword = req.getParameter("managerpassword");
    		// Each numeric setting falls back to a default when its parameter is missing or empty:
    		// 30 for recheckTime, 20 for sessionTime, 10 for heartTime, 90 for each of the five
    		// Max limits, 300 for logPeriod, and 0 for the autoSSL, autoTLS and autoLog flags. A
    		// non-numeric value throws before saveConfig is reached, so the reply is -1 and
    		// nothing is saved by this request.
    		int recheckTime = StringUtil.isNullOrEmpty(req.getParameter("recheckTime"))?30:Integer.parseInt(req.getParameter("recheckTime"));
    		int sessionTime = StringUtil.isNullOrEmpty(req.getParameter("sessionTime"))?20:Integer.parseInt(req.getParameter("sessionTime"));
    		int heartTime = StringUtil.isNullOrEmpty(req.getParameter("heartTime"))?10:Integer.parseInt(req.getParameter("heartTime"));
    		String fromEmail = req.getParameter("fromEmail"); 
    		int autoSSL = StringUtil.isNullOrEmpty(req.getParameter("autoSSL"))?0:Integer.parseInt(req.getParameter("autoSSL"));;
    		int autoTLS = StringUtil.isNullOrEmpty(req.getParameter("autoTLS"))?0:Integer.parseInt(req.getParameter("autoTLS"));;
    		// String settings, passwords included, are passed on exactly as sent, or as null when
    		// absent.
    		String fromPwd = req.getParameter("fromPwd");
    		String toEmails = req.getParameter("toEmails");
    		String smtpURL = req.getParameter("smtpURL");
    		String smtpPort = req.getParameter("smtpPort");
    		int resMax = StringUtil.isNullOrEmpty(req.getParameter("resMax"))?90:Integer.parseInt(req.getParameter("resMax"));
    		int cpuMax = StringUtil.isNullOrEmpty(req.getParameter("cpuMax"))?90:Integer.parseInt(req.getParameter("cpuMax"));
    		int gcMax = StringUtil.isNullOrEmpty(req.getParameter("gcMax"))?90:Integer.parseInt(req.getParameter("gcMax"));
    		int poolMax = StringUtil.isNullOrEmpty(req.getParameter("poolMax"))?90:Integer.parseInt(req.getParameter("poolMax"));
    		int bussnessDBMax = StringUtil.isNullOrEmpty(req.getParameter("bussnessDBMax"))?90:Integer.parseInt(req.getParameter("bussnessDBMax"));
    		int autoLog = StringUtil.isNullOrEmpty(req.getParameter("autoLog"))?0:Integer.parseInt(req.getParameter("autoLog"));;
    		int logPeriod = StringUtil.isNullOrEmpty(req.getParameter("logPeriod"))?300:Integer.parseInt(req.getParameter("logPeriod"));
    		
    		
    		
    		// Arguments are positional, so this order, with autoTLS before autoSSL, has to match
    		// the parameter order of SystemConfigManager.saveConfig.
    		SystemConfigManager.saveConfig(user,password,manageruser,managerpassword,recheckTime,sessionTime,heartTime,fromEmail,autoTLS,autoSSL,fromPwd,toEmails,smtpURL,smtpPort,resMax,cpuMax,gcMax,poolMax,bussnessDBMax,autoLog,logPeriod);
	    	
    		result.put("retcode", 0);
		} catch (Exception e) {
			logger.error(e,e);
			result.put("retcode",-1);
			result.put("msg",e.getMessage());
		}
		ResponseUtil.responseOutWithJson(resp,result); 	
	}
	
	
	public void getConfig(HttpServletRequest req , HttpServletResponse resp) {
		JSONObject result = new JSONObject();
		try {
			ConfigHelper.setContext(getServletContext());
    		SystemConfig systemConfig = SystemConfigManager.loadConfig();
    		if(systemConfig == null)
    			systemConfig = new SystemConfig();
	    	result.put("retcode", 0);
	    	// JSONObject.fromObject turns the bean's getter properties into JSON, so every
	    	// property SystemConfig exposes appears under "result".
	    	result.put("result",JSONObject.fromObject(systemConfig));
		} catch (Exception e) {
			logger.error(e,e);
			result.put("retcode",-1);
			result.put("msg",e.getMessage());
		}
		ResponseUtil.responseOutWithJson(resp,result); 	
		
	}
	
	

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}
}
