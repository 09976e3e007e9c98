/*
 * Reports the current status of all server nodes. Its one handler wraps the object from
 * ServerNodeStatusUtil.getServerNodeStatus under "result" with retcode 0, or replies -1 with the
 * exception message.
 */
package quararix.freequery.proxy;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import net.sf.json.JSONObject;
import quararix.task.ServerNodeStatusUtil;
import quararix.util.ResponseUtil;
import quararix.util.StringUtil;

/**
 * 节点状态管理模块
 * 
 */
public class ServerNodeStatusManagerServlet extends HttpServlet {

	private static final Logger logger = Logger
			.getLogger(ServerNodeStatusManagerServlet.class);

	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String method = req.getParameter("method");
		// Any other method, or none, leaves the response without a body.
		if (StringUtil.isNullOrEmpty(method))
			return;
		if (method.equals("queryServernodeStatus")) {
			queryServernodeStatus(req, resp);
		}
	}

	public void queryServernodeStatus(HttpServletRequest req,
			HttpServletResponse resp) {
		JSONObject result = new JSONObject();
		try {
			
			// Unlike the other handlers, this one sets no ConfigHelper context before the call.
			JSONObject serverNodeStatusObj = ServerNodeStatusUtil.getServerNodeStatus();

			result.put("retcode", 0);
			result.put("result", serverNodeStatusObj);
		} catch (Exception e) {
			logger.error(e, e);
			result.put("retcode", -1);
			result.put("msg", e.getMessage());
		}
		ResponseUtil.responseOutWithJson(resp, result);
	}


	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doPost(req, resp);
	}
}
