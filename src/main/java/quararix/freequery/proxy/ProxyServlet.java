/*
 * Forwards each incoming HTTP request to one backend node and streams the node's answer back to
 * the client. service checks the method and context path and sends the site root to indexPage.
 * Otherwise processConnection picks a node, first through getServerByCookie and else through
 * ServerRoundRobin. It then rewrites the path with urlMap, enforces the JSP whitelist, opens an
 * HttpURLConnection, and copies headers and body both ways while rewriting redirects and
 * Set-Cookie paths. Fields set in init are shared by all requests, while delimiter and suffixList
 * are rebuilt lazily under a lock by initSessionSuffixList.
 */
package quararix.freequery.proxy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import net.sf.json.JSONObject;
import quararix.task.ServerNodeStatusUtil;
import quararix.task.ServerNodeUtil;
import quararix.task.SystemConfigUtil;
import quararix.util.ConfigHelper;
import quararix.util.HsqlDBUtil;
import quararix.util.HttpUtil;
import quararix.util.ResponseUtil;
import quararix.util.StringUtil;

/**
 * Clients stay on the node named in the FQServerIndex cookie, which this servlet sets and reads
 * back by node id.
 */
public class ProxyServlet extends HttpServlet {

	private static final Logger logger = Logger.getLogger(ProxyServlet.class);

	private static final long serialVersionUID = 1L;

	/**
	 * Session-id endings, each starting with delimiter; slot i stands for the i-th active node,
	 * e.g. delimiter '!' and config line "n1" give "!n1".
	 */
	private String[] suffixList;

	/**
	 * A space means "not yet detected": initSessionSuffixList only sniffs a delimiter from node
	 * cookies while it is ' '.
	 */
	private char delimiter = ' ';

	/**
	 * Holds either "" or "domain=x;", so it can be pasted straight into Set-Cookie values without
	 * further checks.
	 */
	private String domain; // Cookie 的 domain 片段

	private String indexPage;

	private boolean loadBalancer = true; // false表示主从，true表示负载均衡

	// jsp白名单功能
	private String[] jspWhiteList; // 从配置文件中获取的原始内容
	/**
	 * Entries are compared with the last path segment only, so they must be bare file names such
	 * as "a.jsp".
	 */
	private Set whiteListSet = new HashSet(); // 将上边内容转为set,方便在流程中判断是否存在
	/**
	 * Maps a last path segment to a replacement path, which is sent to the node after prefix +
	 * basePath.
	 */
	private Map urlMap = new HashMap();
	/**
	 * Inserted between the node prefix and the path only for requests rewritten through urlMap.
	 */
	private String basePath;

	/**
	 * Null means every method is accepted, which happens when allowMethods is absent or "*".
	 */
	private Set httpMethods;
	private int currentServerIndex;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		ConfigHelper.setContext(this.getServletContext());

		HsqlDBUtil.init();
		// 初始化系统配置
		SystemConfigUtil.init();
		// 初始化内部服务节点配置
		ServerNodeUtil.init();

		// "get, post" becomes {"GET","POST"}; blank pieces are dropped, and names are upper-cased
		// to match request.getMethod().
		String allowMethods = config.getInitParameter("allowMethods");
		if (allowMethods != null) {
			allowMethods = allowMethods.trim();
			if (!"*".equals(allowMethods)) {
				httpMethods = new HashSet();
				String[] methods = allowMethods.split(",");
				for (int i = 0; i < methods.length; i++) {
					String method = methods[i].trim().toUpperCase();
					if (method.length() > 0) {
						httpMethods.add(method);
					}
				}
			}
		}

		// Suffixes are read only when a delimiter is configured; otherwise suffixList stays null
		// and is built on first use by probing the nodes.
		String delimiterStr = config.getInitParameter("delimiter");
		if (delimiterStr != null && delimiterStr.trim().length() > 0) {
			delimiterStr = delimiterStr.trim();
			delimiter = delimiterStr.charAt(0);

			String suffixListStr = config.getInitParameter("suffixList");
			if (suffixListStr != null && suffixListStr.length() > 0) {
				// One suffix per line, each prefixed with the delimiter: delimiter "!" and lines
				// "n1\nn2" give ["!n1","!n2"].
				suffixList = suffixListStr.split("[\r\n]+");

				for (int i = 0; i < suffixList.length; i++) {
					suffixList[i] = delimiter + suffixList[i].trim();
				}
			}
		}
		indexPage = config.getInitParameter("indexPage");
		String mode = config.getInitParameter("mode");
		if (mode != null && mode.trim().equals("Master-Slave")) {
			loadBalancer = false;
		}

		String paramValue = config.getInitParameter("jspWhiteList");
		// Entries are split on commas and not trimmed, so whitespace around commas becomes part of
		// the name.
		jspWhiteList = paramValue == null ? null : paramValue.trim().split("\\,");
		if (jspWhiteList != null) {
			whiteListSet.addAll(Arrays.asList(jspWhiteList));
		}

		// 配置jsp反射
		paramValue = config.getInitParameter("urlMap");
		// Format is "a.jsp=/x/b.jsp,c.jsp=/y"; every entry must contain '=', since indexOf returns
		// -1 and substring(0, -1) would throw and fail init.
		String[] urlMapEntries = paramValue == null ? null : paramValue.trim().split(",");
		if (urlMapEntries != null) {
			for (int i = 0; i < urlMapEntries.length; i++) {
				String entry = urlMapEntries[i];
				int index = entry.indexOf("=");
				String key = entry.substring(0, index).trim();
				String value = entry.substring(index + 1).trim();
				urlMap.put(key, value);

			}
		}
		basePath = config.getInitParameter("basePath");
		if (basePath == null) {
			basePath = "";
		}

		// 配置跨域访问
		domain = config.getInitParameter("domain");
		// A value "a.b" becomes "domain=a.b;", ready to be inserted into rewritten cookies.
		if (domain == null || domain.trim().length() == 0) {
			domain = "";
		}
		else {
			domain = "domain=" + domain + ";";
		}

	}

	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		String methodStr = request.getMethod();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
		// Only runs the check when a method set was configured; other methods get 400 before any
		// node is contacted.
		if ((httpMethods != null) && (httpMethods.contains(methodStr) == false)) // 不支持的访问方式
		{
			logger.info(formatter.format(new Date()) + "Error Service:" + methodStr);
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		// Only POST and PUT bodies are copied to the node; other methods send no body.
		boolean doPost = (methodStr.equals("POST") || methodStr.equals("PUT"));

		String uri = request.getRequestURI();
		String contextPath = request.getContextPath();
		if (!uri.startsWith(contextPath)) {
			logger.info(formatter.format(new Date()) + "Error Request: URI-" + uri + ", contextPath:" + contextPath);
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		// Strips the context: uri "/fq/app/x.jsp" with context "/fq" gives path "/app/x.jsp".
		String path = uri.substring(contextPath.length());

		// The root is answered with a script redirect to indexPage instead of being proxied.
		if (indexPage != null && (path.equals("") || path.equals("/"))) {
			response.setContentType("text/html;charset=UTF-8");
			PrintWriter pw = response.getWriter();
			pw.println("<script>location.href='" + indexPage + "';</script>");
			return;
		}

		System.out.println("uri is " + uri);
		this.processConnection(request, response, formatter, uri, contextPath, path, methodStr, doPost);
	}
	
	

	public void processConnection(HttpServletRequest request, HttpServletResponse response, SimpleDateFormat formatter, String uri, String contextPath, String path, String methodStr, boolean doPost) throws ServletException, IOException {
		this.processConnection(request, response, formatter, uri, contextPath, path, methodStr, doPost, 0);
	}

	/**
	 * Resolves a target node, builds the node URL and request, sends the body, then branches on
	 * the node's status: 302 rewrites Location, 304 passes the status only, other non-200 codes
	 * copy headers and the error body, and 200 streams the body with a bigger buffer. A new node
	 * choice is remembered in setServerIndex and written back as the FQServerIndex cookie. The
	 * retryCount argument is not read in this method.
	 */
	public void processConnection(HttpServletRequest request, HttpServletResponse response, SimpleDateFormat formatter, String uri, String contextPath, String path, String methodStr, boolean doPost, int retryCount) throws ServletException, IOException {
		String prefix = null;
		HttpURLConnection conn = null;
		String setServerIndex = null;
		// Runs first because it may already add a Set-Cookie header before the response is
		// committed.
		JSONObject serverNodeStatus = getServerByCookie(request, response);

		// 根据配置文件更改页面引用力
		int lastIndex = path.lastIndexOf("/");
		// Last path segment: "/app/x.jsp" gives "x.jsp"; it is the key for both urlMap and the
		// whitelist.
		String urlJsp = path.substring(lastIndex + 1);
		// Stays true when no mapping applies and becomes false once path has been replaced by a
		// mapped target, which then already carries the query string.
		boolean inMapping = true; // 在反从映射中存在
		if (urlMap.size() > 0) {
			String reflectJsp = (String) urlMap.get(urlJsp);
			if (reflectJsp != null && reflectJsp != "") {
				String queryString = request.getQueryString();
				if (queryString != null) {
					// The query string is appended with '&' if the target already has one, e.g.
					// "/y?a=1" plus "b=2" gives "/y?a=1&b=2".
					if (reflectJsp.contains("?")) {
						path = reflectJsp + "&" + queryString;
						inMapping = false;
					} else {
						path = reflectJsp + "?" + queryString;
						inMapping = false;
					}
				} else {
					path = reflectJsp;
					inMapping = false;
				}

			}
		}

		// 判断白名单，如果不存在，就舍弃该次访问
		if (jspWhiteList != null && inMapping) {
			if (urlJsp.endsWith(".jsp") && !whiteListSet.contains(urlJsp)) {
				logger.info(formatter.format(new Date()) + "Error Request " + uri + " Unavailable!");
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
		}

		// No pinned node, or the pinned one is down, so a node is taken from the round robin
		// inside a lock on this servlet instance.
		if (serverNodeStatus == null || serverNodeStatus.getInt("status") == ServerNodeStatusUtil.DOWN_STATUS) {
			synchronized (this) {
				JSONObject server = ServerRoundRobin.getServer();
				if (server != null) {
					prefix = server.getString("ip");
					String proxyUrl = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
					// Mapped paths get basePath and already hold the query; unmapped ones get the
					// raw query appended here.
					String newURL = inMapping ? prefix + path + (request.getQueryString() == null ? "" : "?" + request.getQueryString()) : prefix + basePath + path;
					URL url = new URL(newURL);
					conn = (HttpURLConnection) url.openConnection();
					HttpUtil.setSSL(conn);
					conn.setInstanceFollowRedirects(false);
					conn.setRequestMethod(methodStr);
					conn.setRequestProperty("proxyUrl", proxyUrl);
					String addr = request.getRemoteAddr();
					String forward = request.getHeader("X-Forwarded-For");
					if (forward != null) {
						addr = forward + "," + addr;
					}
					conn.setRequestProperty("X-Forwarded-For", addr);
					if (doPost) {
						conn.setDoOutput(true);
					}

					Enumeration enumeration = request.getHeaderNames();

					while (enumeration.hasMoreElements()) {
						String key = enumeration.nextElement().toString();
						// Headers whose names contain "expect" or "host" are dropped, as are the
						// two headers set above, so the node sees its own host.
						if (!key.toLowerCase().contains("expect") && !key.toLowerCase().contains("host") && !key.equalsIgnoreCase("X-Forwarded-For") && !key.equalsIgnoreCase("proxyUrl")) {
							conn.setRequestProperty(key, request.getHeader(key));
						}
					}

					// A failed connect is only logged here and setServerIndex stays null;
					// getResponseCode later connects again and throws if the node is still
					// unreachable.
					try {
						conn.connect();	
						setServerIndex = server.getString("id");
					} catch (IOException e) {
						logger.error(e, e);
					}
				} else {
					// No node available: the client gets JSON with retCode -2 instead of an HTTP
					// error.
					JSONObject obj = new JSONObject();
					obj.put("retCode", -2);
					obj.put("msg", "暂无可用的服务");
					ResponseUtil.responseOutWithJson(response, obj);
					return;
				}
			}
		} else {
			prefix = serverNodeStatus.getString("ip");
			prefix = prefix.replaceAll("/+$", "");
			String proxyUrl = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
			String newURL = null;
			if (inMapping == false) {
				// A session id that came in the URL is passed on as ";jsessionid=" so the node
				// finds the same session.
				newURL = prefix + basePath + path
						+ (request.isRequestedSessionIdFromURL() ? ";jsessionid=" + request.getRequestedSessionId() : "");
			} else {
				newURL = prefix + path + (request.isRequestedSessionIdFromURL() ? ";jsessionid=" + request.getRequestedSessionId() : "")
						+ (request.getQueryString() == null ? "" : "?" + request.getQueryString());
			}

			URL url = new URL(newURL);
			conn = (HttpURLConnection) url.openConnection();
			HttpUtil.setSSL(conn);

			conn.setInstanceFollowRedirects(false);
			conn.setRequestMethod(methodStr);
			conn.setRequestProperty("proxyUrl", proxyUrl);
			String addr = request.getRemoteAddr();
			String forward = request.getHeader("X-Forwarded-For");
			if (forward != null) {
				addr = forward + "," + addr;
			}
			conn.setRequestProperty("X-Forwarded-For", addr);
			if (doPost) {
				conn.setDoOutput(true);
			}
			Enumeration enumeration = request.getHeaderNames();

			while (enumeration.hasMoreElements()) {
				// Keys are lower-cased here, so the comparisons below are exact matches on
				// lower-case names.
				String key = enumeration.nextElement().toString().toLowerCase();
				if (!key.contains("expect") && !key.contains("host") && !key.equals("x-forwarded-for") && !key.equals("proxyurl")) {
					String header = request.getHeader(key);
					if (key.equals("referer")) {
						URL urlPrefixObj = new URL(serverNodeStatus.getString("ip"));
						header = header.replaceFirst(request.getServerName(), urlPrefixObj.getHost());
					}
					conn.setRequestProperty(key, header);
				}
			}

			// A pinned node that cannot be reached gives 502, without falling back to another
			// node.
			try {
				conn.connect();
			} catch (IOException e) {
				logger.error(e, e);
				logger.info(formatter.format(new Date()) + "Error Service: Server " + serverNodeStatus.getString("ip") + " IOException!");
				response.sendError(HttpServletResponse.SC_BAD_GATEWAY);
				return;
			}
		}

		// The body must be written before getResponseCode, because reading the response ends the
		// request.
		if (doPost) {
			byte[] buff = new byte[4096];
			int readed = -1;
			InputStream is = new BufferedInputStream(request.getInputStream());
			OutputStream os = new BufferedOutputStream(conn.getOutputStream());
			while ((readed = is.read(buff)) > 0) {
				os.write(buff, 0, readed);
			}
			os.flush();
			os.close();
			is.close();
		}

		int code = conn.getResponseCode();

		if (code != 200)// 响应有变
		{

			String location = null;
			// A 302 is turned into a redirect of our own so that node-internal URLs are mapped
			// onto the proxy's URL.
			if ((code == HttpURLConnection.HTTP_MOVED_TEMP) && ((location = conn.getHeaderField("Location")) != null)) // document move
			{// 内部重定向
				
				int configContextIndex = prefix.indexOf("/", prefix.indexOf("//") + 2);
				String responsePath = null;
				if (location.startsWith(prefix)) {
					if (configContextIndex > 0) {
						String configContext = prefix.substring(configContextIndex);
						int responsePathtIndex = location.indexOf("/", location.indexOf("//") + 2);
						responsePath = location.substring(responsePathtIndex).substring(configContext.length());
					} else {//如果部署的ip服务没有项目名称，要另外处理
						int responsePathtIndex = location.indexOf("/", location.indexOf("//") + 2);
						responsePath = location.substring(responsePathtIndex);
					}
				}
				String proxyServerPort = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
				String proxyServerPortOmit = null;
				if(request.getServerPort() == 80){
					if(request.getScheme().equals("http")){
						proxyServerPortOmit = request.getScheme() + "://" + request.getServerName() + "/";
					}
				}
				else if(request.getServerPort() == 443){
					if(request.getScheme().equals("https")){
						proxyServerPortOmit = request.getScheme() + "://" + request.getServerName() + "/";
					}
				}
				String proxyUrl = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
				String replaceLocation = proxyUrl + responsePath;
				if(responsePath != null && !proxyUrl.endsWith("/") && !responsePath.startsWith("/"))
					replaceLocation = proxyUrl + "/" + responsePath;
				// When Location is not under the node prefix, responsePath stays null and the
				// original Location is used unchanged.
				if(responsePath == null)
					replaceLocation = location;
				
				// Copies up to 100 node headers; hop-by-hop headers, the length and Location are
				// skipped because the container and sendRedirect set their own.
				for (int index = 0; index < 100; index++)
				{
					String key = conn.getHeaderFieldKey(index);
					String value = conn.getHeaderField(index);
					if ((key == null || (!key.equals("Transfer-Encoding") && !key.equals("Content-Length") && !key.equals("Connection") && !key.equals("Proxy-Connection") && !key.equals("Location"))))
					{
						if (key != null && value != null) {
							// Cookie paths are moved to our context: "SID=abc; Path=/app;
							// HttpOnly" with context "/fq" and domain "" becomes "SID=abc;
							// Path=/fq; HttpOnly". A cookie without Path only gets domain
							// appended.
							if (key.equalsIgnoreCase("Set-Cookie")) {
								int pathIndex = value.indexOf("Path=");
								if (pathIndex >= 0) {
									String cookiePath = request.getContextPath();
									if (cookiePath == null || cookiePath.trim().length() == 0) {
										cookiePath = "/";
									}
									int pathEnd = value.indexOf(";", pathIndex);
									value = value.substring(0, pathIndex) + domain + "Path=" + cookiePath + (pathEnd >= 0 ? value.substring(pathEnd) : "");
								} else {
									value = value + domain;
								}
							}
							response.addHeader(key, value);
						}
					}
				}
				// Pins the client to the node chosen by round robin, scoped to our context path.
				if (!StringUtil.isNullOrEmpty(setServerIndex)) {
					String rContextPath = request.getContextPath();
					if (rContextPath == null || rContextPath.trim().length() == 0) {
						rContextPath = "/";
					}
					response.addHeader("Set-Cookie", "FQServerIndex=" + setServerIndex + ";" + domain + " path=" + rContextPath);
				}
				
				logger.info("location:" + location);
				logger.info("prefix:" + prefix);
				logger.info("proxyServerPort:" + proxyServerPort);
				logger.info("replaceLocation:" + replaceLocation);
				// Redirects are rewritten when they point at the node, or at this proxy inside our
				// context; in the second case responsePath is null unless Location also starts
				// with prefix, so replaceLocation equals Location there.
				if(location.startsWith(prefix)){
					response.sendRedirect(replaceLocation);
				}
				else if(location.contains(contextPath) && (location.startsWith(proxyServerPort) || (proxyServerPortOmit != null && location.startsWith(proxyServerPortOmit)))){
					response.sendRedirect(replaceLocation);
				}
				else{
					response.sendRedirect(location);
				}
			}
			else if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
				
				if (!StringUtil.isNullOrEmpty(setServerIndex)) {
					String rContextPath = request.getContextPath();
					if (rContextPath == null || rContextPath.trim().length() == 0) {
						rContextPath = "/";
					}
					response.addHeader("Set-Cookie", "FQServerIndex=" + setServerIndex + ";" + domain + " path=" + rContextPath);
				}
				response.setStatus(code);
			}
			else {

				
				logger.info(formatter.format(new Date()) + "Server response error:" + code + " @" + conn.getURL());

				response.setStatus(code);
				
				for (int index = 0; index < 100; index++)
				{
					String key = conn.getHeaderFieldKey(index);
					String value = conn.getHeaderField(index);
					if (key == null || (!key.equals("Transfer-Encoding") && !key.equals("Content-Length") && !key.equals("Connection") && !key.equals("Proxy-Connection")))
					{
						if (key != null && value != null) {
							if (key.equalsIgnoreCase("Set-Cookie")) {
								int pathIndex = value.indexOf("Path=");
								if (pathIndex >= 0) {
									String cookiePath = request.getContextPath();
									if (cookiePath == null || cookiePath.trim().length() == 0) {
										cookiePath = "/";
									}
									int pathEnd = value.indexOf(";", pathIndex);
									value = value.substring(0, pathIndex) + domain + "Path=" + cookiePath + (pathEnd >= 0 ? value.substring(pathEnd) : "");
								} else {
									value = value + domain;
								}
							}
							response.addHeader(key, value);
						}
					}
				}
				
				byte[] buff = new byte[1024];
				// getErrorStream returns null when the node sent no error body, so the normal
				// stream is tried next.
				InputStream is = conn.getErrorStream();
				if (is == null) {
					is = conn.getInputStream();
				}
				
				
				if (is != null)
				{
					OutputStream os = response.getOutputStream();
					int readed;
					while ((readed = is.read(buff)) > 0)
						os.write(buff, 0, readed);
					os.close();
				}
			}
		}
		else {
			// Success path: the same header and cookie rewriting as above, then the body is
			// streamed to the client.
			for (int index = 0; index < 100; index++)
			{
				String key = conn.getHeaderFieldKey(index);
				String value = conn.getHeaderField(index);
				if (key == null || (!key.equals("Transfer-Encoding") && !key.equals("Content-Length") && !key.equals("Connection") && !key.equals("Proxy-Connection")))
				{
					if (key != null && value != null) {
						if (key.equalsIgnoreCase("Set-Cookie")) {
							int pathIndex = value.indexOf("Path=");
							if (pathIndex >= 0) {
								String cookiePath = request.getContextPath();
								if (cookiePath == null || cookiePath.trim().length() == 0) {
									cookiePath = "/";
								}
								int pathEnd = value.indexOf(";", pathIndex);
								value = value.substring(0, pathIndex) + domain + "Path=" + cookiePath + (pathEnd >= 0 ? value.substring(pathEnd) : "");
							} else {
								value = value + domain;
							}
						}
						response.addHeader(key, value);
					}
				}
			}

			if (!StringUtil.isNullOrEmpty(setServerIndex)) {
				String rContextPath = request.getContextPath();
				if (rContextPath == null || rContextPath.trim().length() == 0) {
					rContextPath = "/";
				}
				response.addHeader("Set-Cookie", "FQServerIndex=" + setServerIndex + ";" + domain + " path=" + rContextPath);
			}
			// An explicit FQServerIndex query parameter naming a known node sets the cookie,
			// unless the client already holds that same value.
			String fqServerIndex = request.getParameter("FQServerIndex");
			String cookieFqIndex = "";
			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				for (int i = 0; i < cookies.length; i++) {
					if (cookies[i].getName().equals("FQServerIndex")) {
						cookieFqIndex = cookies[i].getValue();
					}
				}
			}
			if (fqServerIndex != null && ServerNodeStatusUtil.getServerNodeStatus().has(fqServerIndex)) {
				if (!cookieFqIndex.equals(fqServerIndex)) {
					String rContextPath = request.getContextPath();
					if (rContextPath == null || rContextPath.trim().length() == 0) {
						rContextPath = "/";
					}
					String setCookie = "FQServerIndex=" + fqServerIndex + ";" + domain + " path=" + rContextPath;
					// Removes CR and LF taken from the query parameter so the value cannot split
					// the header.
					setCookie = setCookie.replaceAll("\r|\n", "");
					response.addHeader("Set-Cookie",setCookie);
				}
			}

			InputStream is = new BufferedInputStream(conn.getInputStream());

			byte[] buff = new byte[4096];
			int readed;
			// Set before any body byte is written, since the buffer size cannot change once
			// content has been written.
			response.setBufferSize(10240);
			try {
				OutputStream os = new BufferedOutputStream(response.getOutputStream());
				while ((readed = is.read(buff)) > 0) {
					os.write(buff, 0, readed);
				}
				os.flush();
				os.close();
				response.flushBuffer();
			} finally {
				is.close();
				conn.disconnect();
			}
		}
		
		// Also releases the connection on the non-200 branches, which do not disconnect on their
		// own.
		conn.disconnect();

	}

	/**
	 * Order of hints: the FQServerIndex cookie, then the FQServerIndex query parameter, then
	 * biofficeCookie or quararixCookie parameters, then a session id from the URL. Each hint that
	 * is found and resolves to a node ends the search. A null result makes the caller use round
	 * robin.
	 */
	private JSONObject getServerByCookie(HttpServletRequest request, HttpServletResponse response) throws IOException {
		JSONObject serverNodeStatusObj = ServerNodeStatusUtil.getServerNodeStatus();
		List<JSONObject> serverNodeStatusList = null;
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				if (cookies[i].getName().equals("FQServerIndex")) {
					String value = cookies[i].getValue();
					// A cookie with an unknown id returns null at once, so later hints such as the
					// query parameter are not consulted.
					if(serverNodeStatusObj.has(value)){
						return serverNodeStatusObj.getJSONObject(value);
					}
					else 
						return null;
				}
			}
		}
		String queryString = request.getQueryString();
		if (queryString != null) {
			String[] params = request.getQueryString().split("&");
			for (int i = 0; i < params.length; i++) {
				if (params[i].startsWith("FQServerIndex=")) {
					String value = params[i].substring("FQServerIndex=".length());
					String rContextPath = request.getContextPath();
					if (rContextPath == null || rContextPath.trim().length() == 0) {
						rContextPath = "/";
					}
					// A known id from the query is also saved as a cookie, so later requests hit
					// the cookie branch.
					if (serverNodeStatusObj.has(value)) {
						response.addHeader("Set-Cookie", "FQServerIndex=" + value + ";" + domain + " path=" + rContextPath);
					}
					
					Iterator it = serverNodeStatusObj.keys();
					serverNodeStatusList = new ArrayList<JSONObject>();

					while (it.hasNext()) {
						String key = (String) it.next();
						JSONObject serverNodeStatus = serverNodeStatusObj.getJSONObject(key);
						if (ServerNodeStatusUtil.NORMAL_STATUS == serverNodeStatus.getInt("status") || ServerNodeStatusUtil.BUSY_STATUS == serverNodeStatus.getInt("status"))
							serverNodeStatusList.add(serverNodeStatus);
					}
					if(serverNodeStatusObj.has(value)){
						return serverNodeStatusObj.getJSONObject(value);
					}
				}
			}
			// These parameters carry a session id, which is mapped to a node by its suffix.
			for (int i = 0; i < params.length; i++) {
				if (params[i].startsWith("biofficeCookie=")) {
					String value = params[i].substring("biofficeCookie=".length());
					return getServerByRequestedSessionId(value, request, response);
				} else if (params[i].startsWith("quararixCookie=")) {
					String value = params[i].substring("quararixCookie=".length());
					return getServerByRequestedSessionId(value, request, response);
				}
			}
		}
		if (request.isRequestedSessionIdFromURL()) {
			String sessionId = request.getRequestedSessionId();
			return getServerByRequestedSessionId(sessionId, request, response);
		}
		return null;
	}

	/**
	 * Maps a session id to a node by its ending after the last delimiter. With delimiter '!' and
	 * suffixList ["!n1","!n2"], id "abc!n2" matches i = 1 and selects the second active node. Slot
	 * i was built from the i-th active node in the same key order and status filter. If nothing
	 * matches, the list is rebuilt once; a second miss or an id without a delimiter throws
	 * IOException, which reaches the container from service.
	 */
	private JSONObject getServerByRequestedSessionId(String sessionId, HttpServletRequest request, HttpServletResponse response) throws IOException {
		List<JSONObject> serverNodeStatusList = null;
		initSessionSuffixList(false);

		int index = sessionId.lastIndexOf(delimiter);
		boolean reset = false;
		if (index < 0) {
			initSessionSuffixList(true);
			reset = true;

			index = sessionId.lastIndexOf(delimiter);
			if (index < 0) {
				throw new IOException("RequestedSessionId has no suffix:" + sessionId);
			}
		}

		String suffix = sessionId.substring(index);
		// Runs at most twice: once with the cached suffixes, and once more after a forced rebuild.
		while (true) {
			for (int i = 0; i < suffixList.length; i++) {
				if (suffix.equals(suffixList[i])) {
					JSONObject serverNodeStatusObj = ServerNodeStatusUtil.getServerNodeStatus();
					Iterator it = serverNodeStatusObj.keys();
					serverNodeStatusList = new ArrayList<JSONObject>();

					while (it.hasNext()) {
						String key = (String) it.next();
						JSONObject serverNodeStatus = serverNodeStatusObj.getJSONObject(key);
						if (ServerNodeStatusUtil.NORMAL_STATUS == serverNodeStatus.getInt("status") || ServerNodeStatusUtil.BUSY_STATUS == serverNodeStatus.getInt("status"))
							serverNodeStatusList.add(serverNodeStatus);
					}
					if (serverNodeStatusList.size() == 0) {
						return null;
					}
					// If fewer nodes are active now than when suffixes were built, index 0 is used
					// instead.
					if (i >= serverNodeStatusList.size()) {
						i = 0;
					}
					JSONObject server = serverNodeStatusList.get(i);
					String cookiePath = request.getContextPath();
					if (cookiePath == null || cookiePath.trim().length() == 0) {
						cookiePath = "/";
					}
					response.addHeader("Set-Cookie", "FQServerIndex=" + server.getString("id") + ";" + domain + " path=" + cookiePath);
					return server;
				}
			}
			if (reset) {
				throw new IOException("RequestedSessionId not match any server:" + sessionId);
			} else {
				initSessionSuffixList(true);
				reset = true;
			}
		}
	}

	/**
	 * Rebuilds suffixList by probing each NORMAL or BUSY node's "vision/noop.jsp" and reading the
	 * session cookie it sets. Without reset it returns early when both a list and a detected
	 * delimiter exist. It is synchronized so concurrent requests do not rebuild the shared fields
	 * at the same time. A node whose probe fails is logged and keeps a null slot, which never
	 * matches a suffix.
	 */
	private synchronized void initSessionSuffixList(boolean reset) throws IOException {
		List<JSONObject> serverNodeStatusList = null;
		if (reset) {
			delimiter = ' ';
		} else {
			if ((suffixList != null) && (delimiter != ' ')) {
				return;
			}
		}

		JSONObject serverNodeStatusObj = ServerNodeStatusUtil.getServerNodeStatus();
		Iterator it = serverNodeStatusObj.keys();
		serverNodeStatusList = new ArrayList<JSONObject>();

		while (it.hasNext()) {
			String key = (String) it.next();
			JSONObject serverNodeStatus = serverNodeStatusObj.getJSONObject(key);
			if (ServerNodeStatusUtil.NORMAL_STATUS == serverNodeStatus.getInt("status") || ServerNodeStatusUtil.BUSY_STATUS == serverNodeStatus.getInt("status"))
				serverNodeStatusList.add(serverNodeStatus);
		}

		String[] newSuffixList = new String[serverNodeStatusList.size()];

		for (int i = 0; i < serverNodeStatusList.size(); i++) {
			JSONObject server = serverNodeStatusList.get(i);

			try {
				String urlPrefix = server.getString("ip");
				String noopURL = urlPrefix + "/vision/noop.jsp";
				// Avoids a double slash when the node prefix already ends with '/'.
				if (urlPrefix.endsWith("/")) {
					noopURL = urlPrefix + "vision/noop.jsp";
				}
				HttpURLConnection conn = (HttpURLConnection) new URL(noopURL).openConnection();
				HttpUtil.setSSL(conn);
				conn.getResponseCode();

				String setCookie = conn.getHeaderField("Set-Cookie");
				conn.disconnect();
				String cookie = setCookie;
				if (cookie == null) {
					throw new IOException("Set-Cookie is null.");
				}
				int index = cookie.indexOf(';');
				if (index > 0) {
					// "SID=abc.n1; Path=/" gives "abc.n1"; without ';' the whole header value is
					// kept, and the last delimiter is still found.
					cookie = cookie.substring(cookie.indexOf('=') + 1, index);
				}

				// Tries '!', ':' and '.' in turn, a later hit overriding an earlier one: "abc!n1"
				// gives '!', while "abc:n1.x" gives '.'.
				if (delimiter == ' ') {
					int indexWebLogic = cookie.lastIndexOf('!');
					if (indexWebLogic > 0) {
						delimiter = '!';
					}

					int indexWebSphere = cookie.lastIndexOf(':');
					if (indexWebSphere > 0) {
						delimiter = ':';
					}
					
					int indexTomcat = cookie.lastIndexOf('.');
					if (indexTomcat > 0) {
						delimiter = '.';
					}
				}

				index = cookie.lastIndexOf(delimiter);
				if (index < 0) {
					throw new IOException("Set-Cookie has no suffix:" + setCookie);
				}

				// The suffix keeps its delimiter, e.g. "abc.n1" gives ".n1", matching how init
				// builds configured suffixes.
				newSuffixList[i] = cookie.substring(index);
			} catch (IOException io) {
				logger.error(io, io);
			}
		}
		// Replaced as a whole array so readers see either the old list or the complete new one.
		suffixList = newSuffixList;
	}
}
