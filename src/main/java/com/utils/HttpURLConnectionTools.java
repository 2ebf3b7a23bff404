/*
 * Runs blocking HTTP GET and POST requests and reports the status and body in a map instead of
 * throwing. The public methods either append form-encoded params to the URL or send them as a POST
 * body. All of them go through request(), which first escapes the hand-built URL. Callers must
 * stay off the main thread, since Android refuses network access there.
 */
package com.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Synchronous HTTP. The result map holds "code" (the HTTP status, -1 when the request failed) and "data" (the body).
 */
public class HttpURLConnectionTools {
	private static final String TAG = "HttpURLConnectionTools";

	public static Map<String, Object> get(String url) {
		return request(url, "GET", null);
	}

	public static Map<String, Object> get(String url, Map<String, String> params) {
		String query = encode(params);
		// Adds '&' when the URL already has a query and '?' otherwise. No params leaves the URL
		// unchanged.
		return request(query.equals("") ? url : url + (url.contains("?") ? "&" : "?") + query, "GET", null);
	}

	public static Map<String, Object> post(String url, Map<String, String> params) {
		return request(url, "POST", encode(params));
	}

	/** body: a form the caller has built (key=value&...). */
	public static Map<String, Object> post(String url, String body) {
		return request(url, "POST", body);
	}

	private static String encode(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		try {
			if (params != null) {
				for (Map.Entry<String, String> e : params.entrySet()) {
					if (sb.length() > 0) {
						sb.append('&');
					}
					sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
				}
			}
		} catch (Exception e) {
		}
		return sb.toString();
	}

	/** Callers build URLs by hand: percent-encode what a URL may not hold as it is. */
	private static String escape(String url) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			// An existing %XX escape is kept, so an already encoded URL is not encoded twice,
			// while a lone '%' becomes %25.
			boolean escaped = c == '%' && i + 2 < url.length() && Character.digit(url.charAt(i + 1), 16) >= 0
					&& Character.digit(url.charAt(i + 2), 16) >= 0;
			// Each escaped character is written as its UTF-8 bytes, for example a space as %20 and
			// "é" as %C3%A9.
			if (c > ' ' && c < 127 && "\"<>\\^`{|}".indexOf(c) < 0 && (c != '%' || escaped)) {
				sb.append(c);
			} else {
				for (byte b : String.valueOf(c).getBytes("UTF-8")) {
					sb.append(String.format("%%%02X", b & 0xff));
				}
			}
		}
		return sb.toString();
	}

	private static Map<String, Object> request(String url, String method, String body) {
		Map<String, Object> map = new HashMap<String, Object>();
		// -1 stays when anything throws before a status arrives, and then "data" is absent.
		map.put("code", -1);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(escape(url)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod(method);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			}
			int code = conn.getResponseCode();
			// Bodies of 4xx and 5xx replies come from the error stream, which may be null and then
			// gives an empty body.
			InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			if (is != null) {
				byte[] buf = new byte[4096];
				int n;
				while ((n = is.read(buf)) > 0) {
					bos.write(buf, 0, n);
				}
				is.close();
			}
			map.put("code", code);
			// The body is always decoded as UTF-8, whatever charset the server declares.
			map.put("data", bos.toString("UTF-8"));
		} catch (Exception e) {
			LogUtil.e(TAG, url + " " + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return map;
	}
}
