package quararix.util;

import quararix.freequery.server.DownNodeInfoManager;

/**
 * Connection settings of the HSQLDB file database that keeps the down-node records.
 */
public class HsqlDBUtil {

	public static String driver = "org.hsqldb.jdbcDriver";
	public static String url;
	public static String username = "SA";
	public static String pwd = "";

	public static void init() {
		url = "jdbc:hsqldb:file:" + ConfigHelper.getInstance().getConfigFileDir() + "/db/proxydb";
		DownNodeInfoManager.initDB();
	}
}
