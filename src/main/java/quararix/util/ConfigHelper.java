package quararix.util;

import javax.servlet.ServletContext;

/**
 * Knows the folder of the web application's config files: its WEB-INF.
 */
public class ConfigHelper {

	private static ServletContext context;

	private static ConfigHelper instance = new ConfigHelper();

	public static void setContext(ServletContext servletContext) {
		context = servletContext;
	}

	public static ConfigHelper getInstance() {
		return instance;
	}

	public String getConfigFileDir() {
		return context.getRealPath("/WEB-INF");
	}
}
