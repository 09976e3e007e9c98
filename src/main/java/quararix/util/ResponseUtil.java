/*
 * Sends a JSON object as a UTF-8 response body. The encoding is set before getWriter so the writer
 * uses it, and an IOException from the write is only logged.
 */
package quararix.util;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class ResponseUtil {

	private static final Logger logger = Logger.getLogger(ResponseUtil.class);

	public static void responseOutWithJson(HttpServletResponse response, JSONObject json) {
		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json;charset=UTF-8");
		try {
			response.getWriter().write(json.toString());
		} catch (IOException e) {
			logger.error(e, e);
		}
	}
}
