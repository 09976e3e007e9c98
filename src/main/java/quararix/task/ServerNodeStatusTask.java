/*
 * Heartbeat check for one enabled node, run repeatedly by the Timer from
 * ServerNodeStatusSchedule.addTimer. Each run posts the credentials and the autoLog flag to the
 * node's heart.jsp, reusing a saved session id, with up to two attempts. A reply containing
 * 'retCode' is scored by ServerNodeStatusUtil.checkServerNodeStatus and stored as the node's
 * status along with the new session id. If both attempts fail, the node is saved to
 * DownNodeInfoManager and marked down, its heartbeat Timer is replaced by a recheck Timer, and an
 * alert mail is sent.
 */
package quararix.task;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import quararix.freequery.model.ServerNode;
import quararix.freequery.model.ServerNodeStatus;
import quararix.freequery.server.DownNodeInfoManager;
import net.sf.json.JSONObject;
import quararix.util.DateFormater;
import quararix.util.HttpUtil;
import quararix.util.StringUtil;

/**
 * 描述:定时服务端节点接口
 */
public class ServerNodeStatusTask extends TimerTask {

	private static final Logger logger = Logger
			.getLogger(ServerNodeStatusTask.class);

	private ServerNode serverNode = null;

	public ServerNodeStatusTask() {
		super();
	}

	/**
	 * Logs the node once for each task created, which means once per new heartbeat Timer.
	 */
	public ServerNodeStatusTask(ServerNode serverNode) {
		logger.info("ServerNodeStatusTask of " + serverNode.toString());
		this.serverNode = serverNode;
	}

	public void run() {
		JSONObject serverNodeStatusObj = ServerNodeStatusUtil
				.getServerNodeStatus();
		if (serverNodeStatusObj.has(this.serverNode.getId())) {
			JSONObject serverNodeStatus = serverNodeStatusObj
					.getJSONObject(this.serverNode.getId());
			// A node already marked down is handled by the recheck Timer, so this heartbeat
			// cancels itself and stops.
			if (ServerNodeStatusUtil.DOWN_STATUS == serverNodeStatus
					.getInt("status")) {

				// 删除心跳间距的定时器
				ServerNodeStatusSchedule.deleteTimer(this.serverNode);
				return;
			}
		}

		String ip = this.serverNode.getIp();

		try {
			int tryNo = 1;

			do {
				String sessionId = null;

				// 从节点状态中取上次保存的sessionid
				if (ServerNodeStatusUtil.getServerNodeStatus().has(
						this.serverNode.getId())) {
					// The session id saved from the last successful reply is appended as
					// ';jsessionid=' so the node can keep the same session across beats.
					JSONObject otherSetting = ServerNodeStatusUtil
							.getServerNodeStatus().getJSONObject(
									this.serverNode.getId()).getJSONObject(
									"otherSetting");
					if (otherSetting != null && otherSetting.has("sessionid")) {
						sessionId = otherSetting.getString("sessionid");
					}
				}

				String result = "";
				String url = ip + "/vision/heart.jsp";
				if ("/".equals(ip.substring(ip.length() - 1, ip.length()))) {
					url = ip + "vision/heart.jsp";
				}
				if (!StringUtil.isNullOrEmpty(sessionId)) {
					url += ";jsessionid=" + sessionId;
				}
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("user",
							SystemConfigUtil.systemConfig.getManageruser());
					params.put("password",
							SystemConfigUtil.systemConfig.getManagerpassword());
					params.put("autoLog",
							SystemConfigUtil.systemConfig.getAutoLog() + "");
					result = HttpUtil.doPost(url, params);
				} catch (Exception e) {
					result = "";
				}

				// Any reply containing 'retCode' ends the run. The stored status is NORMAL_STATUS
				// or BUSY_STATUS as returned by checkServerNodeStatus, and it replaces the
				// previous entry.
				if (result.indexOf("retCode") >= 0) {
					int status = ServerNodeStatusUtil.checkServerNodeStatus(
							result, url, this.serverNode);
					JSONObject resultObj = JSONObject.fromObject(result);
					String sessionid = null;
					if (resultObj.getInt("retCode") == 0
							&& resultObj.has("sessionid")) {
						sessionid = resultObj.getString("sessionid");
					}
					JSONObject otherSeeting = new JSONObject();
					otherSeeting.put("sessionid", sessionid);

					ServerNodeStatus serverNodeStatus = new ServerNodeStatus(
							this.serverNode.getId(), this.serverNode.getName(),
							this.serverNode.getIp(), status,
							this.serverNode.getCreateTime(),
							this.serverNode.getModifyTime(), null,
							otherSeeting);
					ServerNodeStatusUtil
							.updateServerNodeStatus(serverNodeStatus);
					return;
				}

			} while (++tryNo < 3);

			//将失效节点信息存储到缓存中
			DownNodeInfoManager.saveDownNode(this.serverNode.getName(),this.serverNode.getIp());
			
			// This point is reached only after two attempts without a 'retCode' reply. opTime
			// becomes the error time shown in the alert mail.
			Date now = new Date();
			String opTime = DateFormater.dateToString("yyyy-MM-dd HH:mm:ss",
					now);
			ServerNodeStatus serverNodeStatus = new ServerNodeStatus(
					this.serverNode.getId(), this.serverNode.getName(),
					this.serverNode.getIp(), ServerNodeStatusUtil.DOWN_STATUS,
					this.serverNode.getCreateTime(), this.serverNode
							.getModifyTime(), opTime, null);

			// 删除心跳间距的定时器
			ServerNodeStatusSchedule.deleteTimer(this.serverNode);

			// A node removed from the enabled list since this run started only has its heartbeat
			// cancelled; it gets no status, recheck Timer or mail. recheckTime is in seconds, so
			// 60 gives a recheck every 60000 ms.
			if (ServerNodeUtil.isEnableServernode(this.serverNode.getId())) {
				// 节点状态更新
				ServerNodeStatusUtil.updateServerNodeStatus(serverNodeStatus);

				// 添加恢复间距的定时器
				ServerNodeStatusSchedule.addRecheckTimer(this.serverNode,
						SystemConfigUtil.systemConfig.getRecheckTime() * 1000);
				// 发送邮件
				ServerNodeStatusSchedule.addEmailTimer(serverNodeStatus);
			}

		} catch (Exception e) {
			logger.error(this.serverNode.toString());
			logger.error(e, e);
		}
	}
}
