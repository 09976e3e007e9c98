/*
 * File name of the XML config kept in the config folder.
 */
package quararix.util;

public class ServerUtil {

	public static String getConfigName() {
		return "serverconfig.xml";
	}
}
