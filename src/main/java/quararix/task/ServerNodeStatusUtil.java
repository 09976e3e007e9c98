/*
 * Holds the shared status table, a JSONObject keyed by node id whose values are JSON forms of
 * ServerNodeStatus. The heartbeat and recheck tasks both read and write it. checkServerNodeStatus
 * turns a heart.jsp reply into NORMAL_STATUS or BUSY_STATUS by comparing the reported usage
 * figures with the configured limits. When the result differs from the stored status, it starts a
 * MonitorTask that tells the node to start or stop monitoring. Updates and deletes are
 * synchronized on GlobalLock_status.
 */
package quararix.task;

import java.util.Iterator;

import org.apache.log4j.Logger;

import quararix.freequery.model.ServerNode;
import quararix.freequery.model.ServerNodeStatus;
import net.sf.json.JSONObject;

/**
 * 描述:服务端节点状态表
 */
public class ServerNodeStatusUtil {
	private static final Logger log = Logger.getLogger(ServerNodeStatusUtil.class);
	
	//未启动状态
	public static final int UN_STATUS = 0;
	//启动状态
	public static final int EN_STATUS = 1;
	//正常状态
	public static final int NORMAL_STATUS = 2;
	//繁忙状态
	public static final int BUSY_STATUS = 3;
	//宕机状态
	public static final int DOWN_STATUS = 4;

	//锁变量
	public static Integer GlobalLock_status = 11;

	//服务端节点状态
	private static JSONObject serverNodeStatusObj = new JSONObject();

	/**
	 * 描述:节点状态更新
	 * 
	 * @param serverNodeStatus
	 */
	public static void updateServerNodeStatus(ServerNodeStatus serverNodeStatus) {
		synchronized (GlobalLock_status) {
			// The status is converted to JSON and stored under the node id, replacing any earlier
			// entry (json-lib's put adds to a key that is there).
			serverNodeStatusObj.remove(serverNodeStatus.getId());
			serverNodeStatusObj.put(serverNodeStatus.getId(), JSONObject
					.fromObject(serverNodeStatus));
		}
	}
		
	/**
	 * 描述:删除节点状态
	 * 
	 * @param serverNode
	 */
	public static void delteServerNodeStatus(ServerNode serverNode) {
		synchronized (GlobalLock_status) {
			if (serverNodeStatusObj.has(serverNode.getId())) {
				serverNodeStatusObj.remove(serverNode.getId());
			}
		}
	}

	/**
	 * 描述:获取节点状态
	 * 
	 */
	public static JSONObject getServerNodeStatus() {
		// Returns the live table, not a copy, so callers reading it after the lock is released see
		// later updates.
		synchronized (GlobalLock_status) {
			return serverNodeStatusObj;
		}
	}

	/**
	 * 描述:检查节点状态并通知监控服务端 
	 * 
	 * @param result
	 *            为 heart.jsp的返回结果
	 * @return 2 正常 3繁忙。如果未开启自动日志(autoLog为0)或返回结果的 retCode 不为0，
	 *         直接返回 2 正常；否则检查该服务端返回的监控数据是否异常，
	 *         如果存在异常数据，返回 3 繁忙，否则返回 2
	 */
	public static int checkServerNodeStatus(String result, String url,
			ServerNode servernode) {

		// The result is also NORMAL_STATUS when autoLog is 0 or retCode is nonzero, because no
		// usage data is checked in those cases.
		int status = NORMAL_STATUS;
		
		int autoLog = SystemConfigUtil.systemConfig.getAutoLog();
		if (autoLog == 0) {
			return status;
		}

		JSONObject resultObj = JSONObject.fromObject(result);

		if (resultObj.getInt("retCode") != 0) {
			return status;
		}

		//物理内存比例
		double resUsage = resultObj.getJSONObject("monitorInfo").getDouble(
				"resUsage");

		//cpu占用比例
		resultObj.getJSONObject("monitorInfo").getDouble("cpuUsage");

		//回收比例
		double gcUsage = resultObj.getJSONObject("monitorInfo").getDouble(
				"gcUsage");

		// 数据库查询结果暂存连接池使用率(Java虚拟机)
		double DBSQLResultStorePoolUsage = resultObj
				.getJSONObject("monitorInfo").getDouble(
						"DBSQLResultStorePoolUsage");
		double BusinessViewBOPoolUsage = resultObj.getJSONObject("monitorInfo")
				.getDouble("BusinessViewBOPoolUsage");
		double ExecutedReportPoolUsage = resultObj.getJSONObject("monitorInfo")
				.getDouble("ExecutedReportPoolUsage");
		// Any one of the three pool usages above poolMax sets poolFlag. For example, poolMax 80
		// with ExecutedReportPoolUsage 85.5 sets it even if the other two are low.
		boolean poolFlag = false;
		//连接池使用率阀值
		int poolMax = SystemConfigUtil.systemConfig.getPoolMax();
		if (poolMax < DBSQLResultStorePoolUsage
				|| poolMax < BusinessViewBOPoolUsage
				|| poolMax < ExecutedReportPoolUsage) {
			poolFlag = true;
		}

		// 取业务数据库的连接池的使用率
		JSONObject businessDataBasesUsageObj = resultObj.getJSONObject(
				"monitorInfo").getJSONObject("businessDataBasesUsage");
		boolean businessDBFlag = false;
		// Stops at the first business database whose usage is above bussnessDBMax. An empty object
		// leaves businessDBFlag false.
		Iterator it = businessDataBasesUsageObj.keys();
		while (it.hasNext()) {
			String key = (String) it.next();

			//业务数据库连接池使用率阀值
			int businessDBMax = SystemConfigUtil.systemConfig.getBussnessDBMax();
			if (businessDBMax < businessDataBasesUsageObj.getDouble(key)) {
				businessDBFlag = true;
				break;
			}
		}

		// The checks run in the order gc, physical memory, pools, business databases, and
		// eventType (1 to 4) records only the first that trips. For example, gcUsage and resUsage
		// both over their limits give eventType 1. The limits are strict: a value equal to its
		// limit does not count.
		boolean openMonitorFlag = false;
		//异常类型
		int eventType = 0 ;
		//JVM堆内存使用率阀值
		if (SystemConfigUtil.systemConfig.getGcMax() < gcUsage) {
			status = BUSY_STATUS;
			openMonitorFlag = true;
			eventType = 1 ;
		}else if(SystemConfigUtil.systemConfig.getResMax() < resUsage){
			status = BUSY_STATUS;
			openMonitorFlag = true;
			eventType = 2 ;
		}else if (poolFlag) {
			status = BUSY_STATUS;
			openMonitorFlag = true;
			eventType = 3 ;
		} else if (businessDBFlag) {
			status = BUSY_STATUS;
			openMonitorFlag = true;
			eventType = 4 ;
		}

		// 查询节点信息
		JSONObject serverNodeStatu_old = null;
		// The previous status is read before the caller stores the new one, which is what lets the
		// change test below detect a transition.
		synchronized (GlobalLock_status) {
			if (ServerNodeStatusUtil.getServerNodeStatus().has(servernode.getId())) {
				serverNodeStatu_old = ServerNodeStatusUtil.getServerNodeStatus()
						.getJSONObject(servernode.getId());
			}
		}

		// A MonitorTask starts only when no status is stored or the new status differs from the
		// stored one. NORMAL to BUSY sends startmonitor, BUSY to NORMAL sends stopmonitor, a first
		// normal reply also sends stopmonitor, and a repeated BUSY or NORMAL sends nothing.
		if (openMonitorFlag) {
			//与上次检测节点状态一致不用新开启定时任务，否则新开启
			if (serverNodeStatu_old == null
					|| status != serverNodeStatu_old.getInt("status")) {
				log.info("======" + servernode.getName() + " startmonitor:"
						+ result);
				// Each post runs on its own one-shot thread, so this round does not wait for it.
				new Thread(new MonitorTask(servernode,
						"startmonitor",eventType)).start();
			}
		} else {
			//与上次检测节点状态一致不用新开启定时任务，否则新开启
			if (serverNodeStatu_old == null
					|| status != serverNodeStatu_old.getInt("status")) {
				log.info("======" + servernode.getName() + " stopmonitor:"
						+ result);
				new Thread(new MonitorTask(servernode,
						"stopmonitor",eventType)).start();
			}
		}

		return status;
	}

}
