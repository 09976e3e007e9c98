/*
 * Holds the system configuration that init loads into a static field, which every task reads
 * directly. The field stays null until init runs.
 */
package quararix.task;

import quararix.freequery.model.SystemConfig;
import quararix.freequery.server.SystemConfigManager;
import quararix.util.StringUtil;

public class SystemConfigUtil {

	public static SystemConfig systemConfig = null;
	
	
	/**
	 * 初始化系统配置信息至内存中
	 */
	public static void init(){
		systemConfig = SystemConfigManager.loadConfig();
	}
	
	public static boolean isConfig(){
		if(systemConfig != null){
			String username = systemConfig.getUser();
			String password = systemConfig.getPassword();
			// The system counts as configured unless the user is still 'admin' with an empty
			// password, or no config is loaded.
			if(!"admin".equals(username) || !StringUtil.isNullOrEmpty(password)){
				return true;
			}
		}
		return false;
	}
}
