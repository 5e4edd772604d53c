/*
 * Sends blocking HTTP GET requests and JSON POST requests through HttpURLConnection and returns
 * the response body as UTF-8 text. Both request methods go through open, which sets a 5-second
 * connect timeout and a 10-second read timeout, and then through read, which drains the stream and
 * disconnects in a finally block. Errors reach the caller as exceptions, including statuses of 400
 * and above, where getInputStream throws.
 */
package com.drareria.pay.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 支付用的同步http请求，返回响应内容
 */
public class PayHttpRequestUtil {

	/**
	 * Created eagerly at class load. The class holds no per-request fields, so this one instance
	 * serves every caller.
	 */
	private static PayHttpRequestUtil instance = new PayHttpRequestUtil();

	public static PayHttpRequestUtil getInstance() {
		return instance;
	}

	/** GET请求，params不为空时拼到url的参数里 */
	public String sendGetRequestReturnString(String url, Map<String, String> params) throws Exception {
		StringBuilder fullUrl = new StringBuilder(url);
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				// Adds '?' before the first parameter and '&' before the rest, because it checks
				// the whole URL so far. A base URL that already has a query therefore gets '&'.
				// Keys and values are URL-encoded as UTF-8, and the map's iteration order sets the
				// parameter order.
				fullUrl.append(fullUrl.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(param.getKey(), "UTF-8"))
						.append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
		}
		return read(open(fullUrl.toString()));
	}

	/** POST请求，body为json */
	public String sendPostRequestReturnString(String url, String body) throws Exception {
		HttpURLConnection conn = open(url);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		OutputStream out = conn.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		return read(conn);
	}

	private HttpURLConnection open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		return conn;
	}

	private String read(HttpURLConnection conn) throws Exception {
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				data.write(buffer, 0, len);
			}
			in.close();
			// All bytes are collected before one decode, so a multi-byte character split across
			// two 4096-byte reads still decodes correctly.
			return data.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
