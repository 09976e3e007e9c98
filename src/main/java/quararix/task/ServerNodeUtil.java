/*
 * Keeps the set of enabled nodes in enServerNode, a JSONObject keyed by node id, and ties it to
 * the timers and the status table. Enabling a node adds a heartbeat Timer, while disabling or
 * deleting one cancels its Timer and clears its status. init fills the set at startup from
 * ServerNodeManager. The heartbeat and recheck tasks call isEnableServernode to decide whether a
 * node still gets timers and status updates. Every method except init locks GlobalLock_node.
 */
package quararix.task;

import java.util.List;

import org.apache.log4j.Logger;

import quararix.freequery.model.ServerNode;
import quararix.freequery.server.ServerNodeManager;
import net.sf.json.JSONObject;

/**
 * 描述:服务端节点全局变量定义
 *
 */
public class ServerNodeUtil {    
	private static final Logger logger = Logger
	.getLogger(ServerNodeUtil.class);
	
	//服务端节点状态--未启动状态
	public static final int UN_STATUS = 0;
	//服务端节点状态--启动状态
	public static final int EN_STATUS = 1;
	//服务端节点状态--正常状态
	public static final int NORMAL_STATUS = 2;
	//服务端节点状态--繁忙状态
	public static final int BUSY_STATUS = 3;
	//服务端节点状态--宕机状态
	public static final int DOWN_STATUS = 4;
	
	//锁变量
	public static Integer GlobalLock_node = 12;
	//启动服务的节点信息
	public static JSONObject enServerNode = new JSONObject();


	/**
	 * 描述:更新服务端节点信息 (启动状态时更新)
	 * @param serverNode
	 */
	public static void updateServerNode(ServerNode serverNode){
		synchronized (GlobalLock_node) {
			// A node is refreshed only if its new data says enabled and its id is already in the
			// set. updateTimer then replaces its Timer and clears its stored status.
			if (EN_STATUS == serverNode.getStatus()) {
				if (enServerNode.has(serverNode.getId())) {
					enServerNode.put(serverNode.getId(), serverNode);
					//重新设置该节点的心跳定时器
					ServerNodeStatusSchedule.updateTimer(serverNode);
				}
			}
		}
	}

	/**
	 * 描述:将该节点加入启用列表并添加心跳定时器
	 * @param serverNode
	 */
	public static void enServerNode(ServerNode serverNode){
		synchronized (GlobalLock_node) {
			// A node whose status is not EN_STATUS is ignored. Otherwise heartTime in seconds is
			// turned into milliseconds for the period.
			if (EN_STATUS == serverNode.getStatus()) {
				enServerNode.put(serverNode.getId(), serverNode);
				ServerNodeStatusSchedule.addTimer(serverNode,
									SystemConfigUtil.systemConfig.getHeartTime()*1000);
			}
		}
	}

	/**
	 * 描述:从启用列表中删除该节点并删除该节点的状态
	 * @param serverNode
	 */
	public static void unServerNode(ServerNode serverNode){
		synchronized (GlobalLock_node) {
			// Cancelling here stops either a heartbeat or a recheck Timer, since both are stored
			// under the node's id. An id not in the set changes nothing.
			if (enServerNode.has(serverNode.getId())) {
				enServerNode.remove(serverNode.getId());
				//删除该节点的心跳定时器
				ServerNodeStatusSchedule.deleteTimer(serverNode);
				//删除该节点的状态信息
				ServerNodeStatusUtil.delteServerNodeStatus(serverNode);
			} 
		}		
	}
	
	/**
	 * 描述:删除节点，同时删除该节点的状态
	 * @param serverNode
	 */
	public static void delteServerNode(ServerNode serverNode){
		synchronized (GlobalLock_node) {
			if (enServerNode.has(serverNode.getId())) {
				enServerNode.remove(serverNode.getId());
				//删除该节点的心跳定时器
				ServerNodeStatusSchedule.deleteTimer(serverNode);
				//删除该节点的状态信息
				ServerNodeStatusUtil.delteServerNodeStatus(serverNode);
			} 
		}
	}
	
	/**
	 * 判断该节点是否启用状态--启用状态的节点才需要心跳检测
	 * @param id
	 * @return boolean
	 */
	public static boolean isEnableServernode(String id){
		synchronized (GlobalLock_node) {
			return enServerNode.has(id);
		}
	}
	
	/**
	 * 描述:程序启动 从数据库中加载数据 加入到map中并按照系统设置的间距启动定时器
	 */	
	public static void init() {

		logger.info("=================start==================");
		//获取数据库中所有的服务器节点信息(含停用节点)
		List<ServerNode> servernodes = ServerNodeManager.getAllServerNodes();
		
		int i = 0;
		int total = 0;
		// A null list leaves the set empty and logs 0 nodes. i counts only enabled nodes, while
		// total counts all nodes, disabled ones included.
		if (null != servernodes) {
			total = servernodes.size();
			for (ServerNode servernode : servernodes) {
				//描述:利用节点的status状态来判别
				if(EN_STATUS == servernode.getStatus())
				{
					//描述:状态为启动状态
					ServerNodeUtil.enServerNode.put(servernode.getId(),
							servernode);

					// 取心跳间距 立即执行第一次轮询 ,然后后续轮询接着执行
					ServerNodeStatusSchedule.addTimer(servernode,
							SystemConfigUtil.systemConfig.getHeartTime()*1000);
					i++;
				}	
			}
		}
		logger.info("============共有:" + total + "节点，启用:" + i + "个节点==");
		logger.info("=================end==================");
	}

}
