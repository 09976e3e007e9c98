/*
 * Handles login and logout against the single user and password kept in SystemConfig. Logout
 * removes the "loginInfo" session attribute; a matching login stores the reply JSON under that
 * attribute, and LoginFilter checks it on later requests.
 */
package quararix.freequery.proxy;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import quararix.freequery.model.SystemConfig;
import quararix.freequery.server.SystemConfigManager;
import net.sf.json.JSONObject;
import quararix.util.ConfigHelper;
import quararix.util.DateFormater;
import quararix.util.ResponseUtil;
import quararix.util.StringUtil;

/**
 * 登录模块
 *
 */
public class LoginServlet extends HttpServlet {

	private static final Logger logger = Logger.getLogger(LoginServlet.class);

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException  {
		JSONObject result = new JSONObject();
		try {
			String method = req.getParameter("method");
			if("loginout".equals(method)){
				req.getSession().removeAttribute("loginInfo");
	    		result.put("retcode", 0);
	    		ResponseUtil.responseOutWithJson(resp, result);
	    		return;
			}
			String user = req.getParameter("user");
			String password = req.getParameter("password");
			// Both parameters must be present, but empty strings pass this check and are compared
			// below.
			if(user == null || password == null){
	    		result.put("retcode", -33);
	    		result.put("msg", "参数错误");
	    		ResponseUtil.responseOutWithJson(resp, result);
	    		return;
			}
			ConfigHelper.setContext(this.getServletContext());
			SystemConfig systemConfig = SystemConfigManager.loadConfig();
			// With no stored config a default SystemConfig is compared instead. A null user or
			// password there makes equals fail, so the login is refused.
			if(systemConfig == null){
				 systemConfig =  new SystemConfig();
			}
			if(!(user.equals(systemConfig.getUser())) || !(password.equals(systemConfig.getPassword()))){
	    		result.put("retcode", -1);
	    		result.put("msg", "账号或者密码不匹配!");
	    		ResponseUtil.responseOutWithJson(resp, result);
	    		return;
			}
			Date now = new Date();
			String opTime = DateFormater.dateToString("yyyy-MM-dd HH:mm:ss", now);
    		result.put("retcode", 0);
    		result.put("user", user);
    		result.put("loginTime", opTime);
    		// The reply object itself is stored as loginInfo. The session ID is then changed, so
    		// an ID issued before login no longer carries the attribute.
    		req.getSession().setAttribute("loginInfo", result);
    		req.changeSessionId();
    		// retcode 100 needs the stored user "admin" and an empty stored password. The check
    		// above lets that through only when an empty password was sent.
    		if("admin".equals(systemConfig.getUser()) && (StringUtil.isNullOrEmpty(systemConfig.getPassword()))){
    			result.remove("retcode");
    			result.put("retcode", 100);
    		}
		}catch (Exception e) {
			logger.error(e, e);
			result.put("retcode",-1);
			result.put("msg",e.getMessage());
		}
		ResponseUtil.responseOutWithJson(resp,result);
	}
	
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException{
		doPost(req, resp);
	}
	
}
