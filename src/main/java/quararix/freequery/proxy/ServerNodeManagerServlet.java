/*
 * Manages the server node list through ServerNodeManager. doPost dispatches on the "method"
 * parameter to handlers for save, delete, query, update, status change and duplicate check. Each
 * handler sets the ConfigHelper context, does its work and writes one JSON reply: retcode 0, or -1
 * with a message. checkServernode and updateServernode enforce the same rule that no two nodes
 * share a name or an IP; update ignores the node being edited.
 */
package quararix.freequery.proxy;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import quararix.freequery.model.ServerNode;
import quararix.freequery.server.ServerNodeManager;
import net.sf.json.JSONObject;
import quararix.util.ConfigHelper;
import quararix.util.ResponseUtil;
import quararix.util.StringUtil;

/**
 * 节点管理模块
 *
 */
public class ServerNodeManagerServlet extends HttpServlet {

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}
	
	private static final Logger logger = Logger.getLogger(ServerNodeManagerServlet.class);
	
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String  method = req.getParameter("method");
		if(StringUtil.isNullOrEmpty(method))
			return;
    	// The first chain covers save, delete and query. The second chain is tried for every
    	// method except "queryEnServernode". The names in the two chains differ, so at most one
    	// handler runs per request.
    	if(method.equals("saveServernode")){
    		saveServernode(req, resp);
    	}
    	else if(method.equals("deleteServernode"))
    		deleteServernode(req, resp);
    	else if(method.equals("queryServernode"))
    		queryServernode(req, resp);
		if(!method.equals("queryEnServernode")){
	    	if(method.equals("updateServernode"))
	    		updateServernode(req, resp);
	    	else if(method.equals("updateServernodeStatus"))
	    		updateServerNodeStatus(req, resp);
	    	else if (method.equals("checkServernode")) {
				checkServernode(req,resp);
			}
		}
	}
	
	/**
	 * Starts from retcode 0 and scans every node. The first node with the same name, or otherwise
	 * the same IP, stops the scan and makes the reply -1 with a message naming the clash. For
	 * example, an IP equal to node "A"'s IP reports a conflict with "A". Nothing is saved here.
	 */
	public void checkServernode(HttpServletRequest req,
			HttpServletResponse resp) {
		JSONObject result = new JSONObject();
		result.put("retcode", 0);
		try {
			ConfigHelper.setContext(this.getServletContext());
				// 参数
			String name = req.getParameter("servername");
			String ip = req.getParameter("serverip");

			List<ServerNode> serverNodes = ServerNodeManager.getAllServerNodes();
			
			// A null node list is treated as no nodes, so the check passes.
			if (serverNodes != null) {
				String msg = null;
					for (ServerNode serverNode : serverNodes) {

						String servername = serverNode.getName();
						String serverip = serverNode.getIp();

						if (servername.equals(name)) {
							msg = "存在相同名称的服务器!";
							break;
						} else if (serverip.equals(ip)) {
							msg = "存在相同地址的服务器,与" + servername + "的服务器地址冲突!";
							break;
						}
					}
					if (!StringUtil.isNullOrEmpty(msg)) {
						result.remove("retcode");
						result.put("retcode", -1);
						result.put("msg", msg);
					}
			}

		} catch (Exception e) {
			logger.error(e, e);
			result.put("retcode", -1);
			result.put("msg", e.getMessage());
		}
		ResponseUtil.responseOutWithJson(resp, result);
	}
	
	/**
	 * Returns every node in one list under "rows", with no paging or filtering.
	 */
	public void queryServernode(HttpServletRequest req, HttpServletResponse resp) {
		JSONObject result = new JSONObject();
		try {
			ConfigHelper.setContext(this.getServletContext());
			List<ServerNode> servernodes = ServerNodeManager.getAllServerNodes();
			result.put("retcode",0);
			result.put("rows",servernodes);
		}catch (Exception e) {
			logger.error(e, e);
			result.put("retcode",-1);
			result.put("msg",e.getMessage());
		}
		ResponseUtil.responseOutWithJson(resp,result);
	}

	public void updateServerNodeStatus(HttpServletRequest req, HttpServletResponse resp){
		JSONObject result = new JSONObject();
		try {
			ConfigHelper.setContext(this.getServletContext());
			//参数
			String id = req.getParameter("id");
			String statusStr = req.getParameter("status");
			// A missing status becomes 0. A non-numeric one makes parseInt throw, so the reply is
			// -1 and nothing is updated.
			int status = StringUtil.isNullOrEmpty(statusStr)?0:Integer.parseInt(statusStr);
		
			ServerNodeManager.updateServerNodeStatus(id, status);
			result.put("retcode",0);
				
		} catch (Exception e) {
			logger.error(e,e);
			result.put("retcode",-1);
			result.put("msg",e.getMessage());
		}
		ResponseUtil.responseOutWithJson(resp,result); 	
    }

	public void updateServernode(HttpServletRequest req, HttpServletResponse resp) {
		JSONObject result = new JSONObject();
		try {
			ConfigHelper.setContext(this.getServletContext());
				//参数
    		String id = req.getParameter("id");
    		String name = req.getParameter("servername"); 
    		String ip = req.getParameter("serverip"); 
    		
			List<ServerNode> serverNodes = ServerNodeManager.getAllServerNodes();
    		
    		String msg = null;
    		for(ServerNode serverNode :serverNodes){
    			
    			String serverid = serverNode.getId();
    			String servername = serverNode.getName();
    			String serverip = serverNode.getIp();
    			
    			// The node being edited is skipped, so keeping its own name or IP is not reported
    			// as a clash.
    			if(serverid.equals(id))
    				continue;
    			if(servername.equals(name)){
    				msg = "存在相同名称的服务器!";
    				break;
    			}
    			else if(serverip.equals(ip)){
    				msg = "存在相同地址的服务器,与" + servername + "的服务器地址冲突!";
    				break;
    			}
    		}
    		if(!StringUtil.isNullOrEmpty(msg)){
    			result.put("retcode", -1);
    			result.put("msg", msg);
    		}else{
    			// retcode 0 is set before the update runs. If updateServerNode throws, the catch
    			// replaces it with -1.
    			result.put("retcode",0);
        		ServerNodeManager.updateServerNode(id, name, ip);
    		}
    		
		} catch (Exception e) {
			logger.error(e,e);
			result.put("retcode",-1);
			result.put("msg",e.getMessage());
		}
		ResponseUtil.responseOutWithJson(resp,result); 	
	}

	public void saveServernode(HttpServletRequest req , HttpServletResponse resp) {
		JSONObject result = new JSONObject();
		try {
			ConfigHelper.setContext(getServletContext());
    		//参数
    		String name = req.getParameter("servername");
    		String ip = req.getParameter("serverip");
    		
    		// Unlike updateServernode, this saves without any duplicate check. checkServernode
    		// runs that check as a separate request.
    		ServerNodeManager.saveServerNode(name,ip);
	    	
    		result.put("retcode", 0);
		} catch (Exception e) {
			logger.error(e,e);
			result.put("retcode",-1);
			result.put("msg",e.getMessage());
		}
		ResponseUtil.responseOutWithJson(resp,result); 	
	}
	
	
	public void deleteServernode(HttpServletRequest req , HttpServletResponse resp) {
		JSONObject result = new JSONObject();
		try {
			ConfigHelper.setContext(getServletContext());
    		//参数
			String id = req.getParameter("id");
			
			// id is passed as given, or as null when the parameter is absent.
			ServerNodeManager.deleteServerNode(id);
			
    		result.put("retcode", 0);
		} catch (Exception e) {
			logger.error(e,e);
			result.put("retcode",-1);
			result.put("msg",e.getMessage());
		}
		ResponseUtil.responseOutWithJson(resp,result);
	}
   
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException{
		doPost(req, resp);
	}
}
