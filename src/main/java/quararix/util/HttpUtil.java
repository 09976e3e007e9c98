/*
 * Sends a form-encoded POST and returns the reply body decoded as UTF-8. doPost builds the body
 * from the map in its iteration order, lets setSSL prepare an https connection, sets fixed
 * timeouts, writes the body and then reads the whole answer.
 */
package quararix.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpUtil {

	/**
	 * Posts the parameters form-encoded in UTF-8 and returns the answer's body.
	 */
	public static String doPost(String url, Map<String, String> params) throws Exception {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// The separator goes only between pairs, so one entry gives k=v and an empty map gives
			// an empty body.
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
			// A null value is sent as empty text, so key k with a null value becomes k=.
			body.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Called before getOutputStream opens the connection, so the socket settings are already
		// in place when it connects.
		setSSL(conn);
		// 5 s to connect and 10 s per read; a timeout reaches the caller as a
		// SocketTimeoutException.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream os = conn.getOutputStream();
		os.write(body.toString().getBytes("UTF-8"));
		os.close();
		// For an HTTP error status getInputStream throws an IOException, so the caller gets an
		// exception instead of the error body.
		InputStream is = conn.getInputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buff = new byte[4096];
		int readed;
		// read returns -1 at the end of the stream, which ends the loop.
		while ((readed = is.read(buff)) > 0) {
			bos.write(buff, 0, readed);
		}
		is.close();
		conn.disconnect();
		return bos.toString("UTF-8");
	}

	/**
	 * Lets an https connection accept the node's certificate; an http connection is left alone.
	 */
	public static void setSSL(HttpURLConnection conn) {
		if (!(conn instanceof HttpsURLConnection)) {
			return;
		}
		try {
			TrustManager trustAll = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			};
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { trustAll }, null);
			((HttpsURLConnection) conn).setSSLSocketFactory(context.getSocketFactory());
			((HttpsURLConnection) conn).setHostnameVerifier((host, session) -> true);
		} catch (Exception e) {
			// Any failure while building the TLS context is rethrown unchecked, and doPost passes
			// it on to its caller.
			throw new IllegalStateException(e);
		}
	}
}
