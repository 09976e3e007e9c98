/*
 * Periodic recovery probe for a node that has been marked down. On each run it first checks the
 * shared status table, and unless the node already shows as normal, it posts to the node's
 * heart.jsp up to two times. The first reply containing 'retCode' counts as recovery. On recovery
 * it cancels its own Timer through ServerNodeStatusSchedule.deleteTimer. If the node is still
 * enabled, it records the node as normal and starts a heartbeat Timer that runs
 * ServerNodeStatusTask.
 */
package quararix.task;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import quararix.freequery.model.ServerNode;
import quararix.freequery.model.ServerNodeStatus;
import net.sf.json.JSONObject;
import quararix.util.DateFormater;
import quararix.util.HttpUtil;

/**
 * 描述:服务端节点重新检测任务
 */
public class ServerNodeRecheckTask extends TimerTask {

	private static final Logger logger = Logger
			.getLogger(ServerNodeRecheckTask.class);

	private ServerNode serverNode = null;

	public ServerNodeRecheckTask() {
		super();
	}

	public ServerNodeRecheckTask(ServerNode serverNode) {
		this.serverNode = serverNode;
	}

	public void run() {
		logger.info("ServerNodeRecheckTask of " + this.serverNode.toString()
				+ ",RecheckTask time：："
				+ DateFormater.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));

		JSONObject serverNodeStatusObj = ServerNodeStatusUtil
				.getServerNodeStatus();
		// A node that is already normal, for example after updateTimer rebuilt its heartbeat,
		// needs no recheck, so the run ends without posting.
		if (serverNodeStatusObj.has(this.serverNode.getId())) {
			JSONObject serverNodeStatus = serverNodeStatusObj
					.getJSONObject(this.serverNode.getId());
			if (ServerNodeStatusUtil.NORMAL_STATUS == serverNodeStatus
					.getInt("status")) {
				return;
			}
		}

		String ip = this.serverNode.getIp();
		try {
			// tryNo starts at 1 and the loop continues while ++tryNo < 3. The body therefore runs
			// for tryNo 1 and 2, giving two attempts per run with no pause between them.
			int tryNo = 1;
			do {
				String result = "";
				String url = ip + "/vision/heart.jsp";
				if ("/".equals(ip.substring(ip.length() - 1, ip.length()))) {
					url = ip + "vision/heart.jsp";
				}

				Map<String, String> params = new HashMap<String, String>();
				params.put("user",
						SystemConfigUtil.systemConfig.getManageruser());
				params.put("password",
						SystemConfigUtil.systemConfig.getManagerpassword());
				params.put("autoLog",
						SystemConfigUtil.systemConfig.getAutoLog() + "");
				try {
					// A failed post leaves result empty, so the attempt counts as no reply.
					result = HttpUtil.doPost(url, params);
				} catch (Exception e) {
					result = "";
				}

				// Any text containing 'retCode' counts as a live node, even with a nonzero code.
				// checkServerNodeStatus may start or stop remote monitoring here.
				if (result.indexOf("retCode") >= 0) {
					ServerNodeStatusUtil.checkServerNodeStatus(result, url,
							this.serverNode);

					JSONObject resultObj = JSONObject.fromObject(result);
					String sessionid = null;
					// The session id is kept only for retCode 0, so the next heartbeat can reuse
					// it; otherwise null is stored.
					if (resultObj.getInt("retCode") == 0
							&& resultObj.has("sessionid")) {
						sessionid = resultObj.getString("sessionid");
					}

					JSONObject otherSeeting = new JSONObject();
					otherSeeting.put("sessionid", sessionid);

					// The node is recorded as NORMAL_STATUS whatever status checkServerNodeStatus
					// computed.
					ServerNodeStatus serverNodeStatus = new ServerNodeStatus(
							this.serverNode.getId(), this.serverNode.getName(),
							this.serverNode.getIp(),
							ServerNodeStatusUtil.NORMAL_STATUS,
							this.serverNode.getCreateTime(),
							this.serverNode.getModifyTime(), null,
							otherSeeting);

					// 删除恢复间距的定时器
					ServerNodeStatusSchedule.deleteTimer(this.serverNode);

					// deleteTimer cancels the Timer that runs this task, which stops only later
					// runs; this run carries on. Only a node still in the enabled list gets a new
					// heartbeat, so a node disabled in the meantime is left with no timer.
					if (ServerNodeUtil.isEnableServernode(this.serverNode
							.getId())) {

						// 节点状态更新
						ServerNodeStatusUtil
								.updateServerNodeStatus(serverNodeStatus);
						// 添加心跳间距的定时器
						ServerNodeStatusSchedule.addTimer(
								this.serverNode,
								SystemConfigUtil.systemConfig.getHeartTime() * 1000);
					}
					return;
				}
			} while (++tryNo < 3);

		} catch (Exception e) {
			// Failures outside the post itself, such as a reply that is not JSON, are logged with
			// the node and end this run. The exception is caught, so the Timer keeps rechecking.
			logger.error(this.serverNode.toString());
			logger.error(e, e);
		}
	}
}
