/*
 * Keeps one java.util.Timer per node id in timer_obj and switches a node between a heartbeat Timer
 * (ServerNodeStatusTask) and a recheck Timer (ServerNodeRecheckTask). Every change to timer_obj
 * happens inside a block synchronized on GlobalLock_Timer. The tasks swap a node's timer by
 * calling deleteTimer and then addTimer or addRecheckTimer.
 */
package quararix.task;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import quararix.freequery.model.ServerNode;
import quararix.freequery.model.ServerNodeStatus;

/**
 * 描述:服务端节点轮询
 */
public class ServerNodeStatusSchedule {

	/**
	 * Maps each node id to the node's current Timer. Each Timer runs its own background thread
	 * until it is cancelled.
	 */
	public static Map<String, Timer> timer_obj = new HashMap<String, Timer>();

	public static Integer GlobalLock_Timer = 13;

	/**
	 * 描述:添加心跳定时器
	 * 
	 * @param serverNode
	 * @param splitTime
	 *            时间间隔
	 */
	public static void addTimer(ServerNode serverNode, long splitTime) {
		// The first run is immediate (delay 0), and later runs follow every splitTime
		// milliseconds. put replaces any entry already stored for the id without cancelling that
		// Timer; the tasks call deleteTimer before adding.
		synchronized (GlobalLock_Timer) {
			Timer timer = new Timer();
			timer
					.schedule(new ServerNodeStatusTask(serverNode), 0,
							splitTime);
			timer_obj.put(serverNode.getId(), timer);
		}

	}

	/**
	 * 描述:添加重新检测定时器
	 * 
	 * @param serverNode
	 * @param splitTime
	 *            时间间隔
	 */
	public static void addRecheckTimer(ServerNode serverNode, long splitTime) {
		synchronized (GlobalLock_Timer) {
			Timer timer = new Timer();
			timer.schedule(new ServerNodeRecheckTask(serverNode), 0, splitTime);
			timer_obj.put(serverNode.getId(), timer);
		}
	}

	/**
	 * 描述:发送邮件定时器
	 * 
	 * @param serverNodeStatus
	 */
	public static void addEmailTimer(ServerNodeStatus serverNodeStatus) {
		// This one-shot thread is not stored, so deleteTimer never cancels it; it ends with the mail.
		new Thread(new SendMailTask(serverNodeStatus)).start();
	}

	/**
	 * 删除服务端节点的定时器
	 * 
	 * @param serverNode
	 */
	public static void deleteTimer(ServerNode serverNode) {
		synchronized (GlobalLock_Timer) {
			if (timer_obj.containsKey(serverNode.getId())) {
				Timer timer = timer_obj.get(serverNode.getId());
				timer.cancel();
				timer_obj.remove(serverNode.getId());
			}
		}
	}

	/**
	 * 更新服务端节点的定时器
	 * 
	 * @param serverNode
	 */
	public static void updateTimer(ServerNode serverNode) {
		// Cancels and removes the old Timer, then clears the stored status so the new heartbeat
		// starts fresh. It then schedules the heartbeat using heartTime in seconds; for example,
		// 30 gives a period of 30000 ms.
		synchronized (GlobalLock_Timer) {
			if (timer_obj.containsKey(serverNode.getId())) {
				Timer timer = timer_obj.get(serverNode.getId());
				timer.cancel();
				timer_obj.remove(serverNode.getId());
			}
			// 删除服务端节点状态
			ServerNodeStatusUtil.delteServerNodeStatus(serverNode);

			// 等同于addTimer()
			Timer timer = new Timer();
			timer.schedule(new ServerNodeStatusTask(serverNode), 0,
					SystemConfigUtil.systemConfig.getHeartTime() * 1000);
			timer_obj.put(serverNode.getId(), timer);
		}
	}
}
