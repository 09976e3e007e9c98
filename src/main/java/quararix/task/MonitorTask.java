/*
 * Tells a monitored node to start or stop its own timed collection of monitoring data. Each run
 * posts the manager user and password, the log period, the start or stop type and the event type
 * to the node's heart.jsp. ServerNodeStatusUtil creates one of these for each status change and
 * runs it once on its own thread.
 */
package quararix.task;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import quararix.freequery.model.ServerNode;
import quararix.util.HttpUtil;

/**
 * 描述: 定时启动和终止服务端监控信息
 */
public class MonitorTask extends TimerTask {

	private ServerNode serverNode;

	private String type;
	
	/**
	 * 1.Gc超过设置值 启动定时信息采集，低于设置值 停止信息采集<br>
	 * 2.物理内存超过设置值 启动定时信息采集，低于设置值 停止信息采集
	 */
	private int eventType = 0 ;

	public MonitorTask() {
		super();
	}

	public MonitorTask(ServerNode serverNode, String type,
			int eventType) {
		this.serverNode = serverNode;
		this.type = type;
		this.eventType = eventType;
	}

	public void run() {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("user",
					SystemConfigUtil.systemConfig.getManageruser());
			params.put("password",
					SystemConfigUtil.systemConfig.getManagerpassword());
			params.put("seconds", SystemConfigUtil.systemConfig
					.getLogPeriod()
					+ "");
			params.put("type", type);
			params.put("eventType", eventType+"");
			String ip = serverNode.getIp();
			String url = ip + "/vision/heart.jsp";
			// This avoids a doubled slash when the node address already ends in '/': an ip of
			// 'host/' becomes 'host/vision/heart.jsp'.
			if ("/".equals(ip.substring(ip.length() - 1, ip.length()))) {
				url = ip + "vision/heart.jsp";
			}
			HttpUtil.doPost(url, params);
		} catch (Exception e) {
		}

	}

}
