/*
 * Refuses any request whose session lacks the "loginInfo" attribute that LoginServlet sets on a
 * successful login. Such a request gets a JSON reply with retcode -1 and is not passed down the
 * chain.
 */
package quararix.freequery.proxy;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;
import quararix.util.ResponseUtil;

public class LoginFilter implements Filter {

	@Override
	public void destroy() {
		
		
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest hrequest = (HttpServletRequest)request;
		// getSession() creates a session when none exists, so a first-time caller still reaches
		// the null check and is refused.
		Object loginInfo = hrequest.getSession().getAttribute("loginInfo"); 
		if(loginInfo == null){
			JSONObject result = new JSONObject(); 
			result.put("retcode", -1);
			result.put("msg", "未登录!");
			ResponseUtil.responseOutWithJson((HttpServletResponse)response,result);
			return;
		}
		chain.doFilter(request, response);
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
		
	}

}
