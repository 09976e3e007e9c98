/*
 * Hands out server nodes in turn to callers of getServer. Each call rebuilds the list of nodes
 * whose status equals NORMAL_STATUS or BUSY_STATUS. It then returns the entry at the shared index
 * pos and advances that index.
 */
package quararix.freequery.proxy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.json.JSONObject;
import quararix.task.ServerNodeStatusUtil;

public class ServerRoundRobin {

	/**
	 * Shared by every caller through the static instance and guarded by synchronized(this). It
	 * outlives the list, which is rebuilt on each call.
	 */
	Integer pos = 0;
	public static ServerRoundRobin serverRoundRobin = new ServerRoundRobin();
  
  // Picks the next node whose status is 2 or 3, cycling through them in turn
  public JSONObject roundRobin(){
	  
	  	JSONObject serverNodeStatusObj = ServerNodeStatusUtil.getServerNodeStatus();
		Iterator it = serverNodeStatusObj.keys();
		List<JSONObject> serverNodeStatusList = new ArrayList<JSONObject>();
		while(it.hasNext()){
			String key = (String)it.next(); 
			JSONObject serverNodeStatus = serverNodeStatusObj.getJSONObject(key);
			if(ServerNodeStatusUtil.NORMAL_STATUS==serverNodeStatus.getInt("status")|| ServerNodeStatusUtil.BUSY_STATUS==serverNodeStatus.getInt("status")){
				serverNodeStatusList.add(serverNodeStatus);
			}
		}
		JSONObject serverNodeStatus = null;
		if(serverNodeStatusList.size() > 0){
			synchronized (this){
			// Resets pos when the list has shrunk. For example, with pos 3 and only 3 eligible
			// nodes, pos becomes 0, the first node is returned, and pos ends at 1.
			if(pos >= serverNodeStatusList.size())
				pos = 0;
			serverNodeStatus = serverNodeStatusList.get(pos);
			pos ++;
				}
		}
		// Returns null when no node has an eligible status.
		return serverNodeStatus;
	  }
	
  public static JSONObject getServer(){
	  return serverRoundRobin.roundRobin();
  }
  
}
