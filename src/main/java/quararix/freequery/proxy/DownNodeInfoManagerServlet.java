/*
 * Serves down-node records over HTTP. doPost, which doGet also forwards to, chooses a handler from
 * the "method" parameter. Each handler sets the ConfigHelper context, calls DownNodeInfoManager,
 * and writes one JSON reply: retcode 0 on success, or -1 with the exception message on failure.
 */
package quararix.freequery.proxy;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import quararix.freequery.model.DownNode;
import quararix.freequery.server.DownNodeInfoManager;
import net.sf.json.JSONObject;
import quararix.util.ConfigHelper;
import quararix.util.ResponseUtil;
import quararix.util.StringUtil;

/**
 * 故障节点管理模块(故障节点信息)
 *
 */
public class DownNodeInfoManagerServlet extends HttpServlet{

	private static final Logger logger = Logger.getLogger(DownNodeInfoManagerServlet.class);

	/**
	 * When method is missing or matches neither name, no response body is written.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException  {
		String  method = req.getParameter("method");
		if(StringUtil.isNullOrEmpty(method))
			return;
    	if(method.equals("saveDownNodeInfo")){
    		saveDownNodeInfo(req, resp);
    	}else if(method.equals("queryDownNode")){
    		queryDownNodeInfo(req,resp);
    	}
	}
	   
    /**
     * The same startTime, endTime and search filters go to both the page query and the count, so
     * "total" is the size of the whole filtered set and not just the rows on this page.
     */
    public void queryDownNodeInfo(HttpServletRequest req,HttpServletResponse resp){
    	JSONObject result = new JSONObject();
    	try {
    		ConfigHelper.setContext(this.getServletContext());
			String startTime = req.getParameter("startTime");
			String endTime = req.getParameter("endTime");
			String search = req.getParameter("search");
			String pageStr = req.getParameter("page");
			String pageSizeStr = req.getParameter("rows");
			// A missing page or rows value becomes 0. A non-numeric value makes parseInt throw,
			// and the catch turns that into retcode -1.
			int page = StringUtil.isNullOrEmpty(pageStr)?0:Integer.parseInt(pageStr);
			int pageSize = StringUtil.isNullOrEmpty(pageSizeStr)?0:Integer.parseInt(pageSizeStr);
			List<DownNode> downNodeList = DownNodeInfoManager.getDownNodeByPage(page, pageSize, startTime, endTime, search);
			int count = DownNodeInfoManager.countDownNode(startTime, endTime, search);
			result.put("retcode",0);
			result.put("rows",downNodeList);
			result.put("total",count);
		}catch (Exception e) {
			logger.error(e, e);
			result.put("retcode",-1);
			result.put("msg",e.getMessage());
		}
		ResponseUtil.responseOutWithJson(resp,result);
    }
    
    /**
     * Stores a down node from the servername and serverip parameters. Either value is null when it
     * was not sent, and it is passed on unchanged.
     */
    public void saveDownNodeInfo(HttpServletRequest req, HttpServletResponse resp){	
		JSONObject result = new JSONObject();
		try {
			ConfigHelper.setContext(this.getServletContext());
   				//参数
    		String name = req.getParameter("servername"); 
    		String ip = req.getParameter("serverip");

    		DownNodeInfoManager.saveDownNode(name, ip);
    			
    		result.put("retcode",0);
	    	
		} catch (Exception e) {
			logger.error(e,e);
			result.put("retcode", -1);
			result.put("msg", e.getMessage());
		}
		ResponseUtil.responseOutWithJson(resp, result); 	
	}
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	doPost(req, resp);
    }

}
