/*
 * Singleton that makes blocking HTTP GET and form-encoded POST calls over HttpURLConnection. Each
 * call opens a connection with fixed timeouts through open. read then drains a 200 reply into
 * bytes and disconnects in every case. Failures are logged through AppLogger and turned into "" or
 * null instead of exceptions. A caller therefore cannot tell a network error from a non-200 reply;
 * for the String methods, an empty 200 body looks the same too.
 */
package com.pelderio.smartvideophone05.util;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * HTTP请求工具类，文本按UTF-8收发
 */
public class HttpPoster {
	private static final String TAG = "HttpPoster";
	private static HttpPoster instance = null;

	public static synchronized HttpPoster getInstance() {
		if (instance == null) {
			instance = new HttpPoster();
		}
		return instance;
	}

	/**
	 * GET请求，失败返回""
	 */
	public String get(String url) {
		byte[] data = getBytes(url);
		// Decodes as UTF-8 whatever charset the response declares.
		return data == null ? "" : new String(data, java.nio.charset.StandardCharsets.UTF_8);
	}

	/**
	 * GET请求原始数据，失败返回null
	 */
	public byte[] getBytes(String url) {
		try {
			HttpURLConnection conn = open(url);
			return read(conn);
		} catch (IOException | RuntimeException e) {
			AppLogger.getInstance().log(TAG, "get " + url + " failed: " + e);
			return null;
		}
	}

	/**
	 * 表单POST，失败返回""
	 */
	public String post(String url, List<? extends NameValuePair> params) {
		try {
			StringBuilder body = new StringBuilder();
			// Builds name=value pairs joined by '&', percent-encoding each side; a null value is
			// sent empty. For example, ("a","x y") and ("b",null) give a=x+y&b=.
			for (NameValuePair p : params) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
			}
			HttpURLConnection conn = open(url);
			// Output and method must be set before getOutputStream, which starts the request.
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			// Closing the stream finishes the body; read then waits for the response code.
			out.close();
			byte[] data = read(conn);
			return data == null ? "" : new String(data, "UTF-8");
		} catch (IOException | RuntimeException e) {
			AppLogger.getInstance().log(TAG, "post " + url + " failed: " + e);
			return "";
		}
	}

	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Milliseconds: 10 s to connect, 20 s of silence allowed per read.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		return conn;
	}

	private byte[] read(HttpURLConnection conn) throws IOException {
		try {
			// Every status other than 200 gives null, including other 2xx codes such as 204; the
			// finally block still disconnects.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} finally {
			conn.disconnect();
		}
	}
}
