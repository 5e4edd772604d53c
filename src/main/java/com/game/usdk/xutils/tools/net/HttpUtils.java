/*
 * Sends blocking requests with HttpURLConnection and turns every outcome, success or failure, into
 * the JSON text of a LogResp instead of throwing. get puts the encoded params in the URL, post
 * sends them as a form body, and postJson sends JSON text the caller has already built; all three
 * go through request. Each call blocks for up to both timeouts, so it must run off Android's main
 * thread.
 */
package com.game.usdk.xutils.tools.net;

import com.alibaba.fastjson.JSON;
import com.game.usdk.xutils.http.response.LogResp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Synchronous HTTP for the unified SDK. Every call answers the LogResp JSON text: succ with the
 * body as result when the server answered 200, else the error.
 */
public class HttpUtils {
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";

    public static String get(String url, HashMap<String, String> params) {
        String query = encode(params);
        if (query.length() > 0) {
            url += (url.contains("?") ? "&" : "?") + query;
        }
        return request(METHOD_GET, url, null, null);
    }

    public static String post(String url, HashMap<String, String> params) {
        return request(METHOD_POST, url, "application/x-www-form-urlencoded", encode(params));
    }

    public static String postJson(String url, String body) {
        return request(METHOD_POST, url, "application/json; charset=utf-8", body);
    }

    /**
     * Joins pairs as key=value with '&', URL-encoding both in UTF-8; pair order follows the
     * HashMap, and a null value becomes empty, so {k=null} gives "k=".
     */
    private static String encode(HashMap<String, String> params) {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            try {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (query.length() > 0) query.append('&');
                    query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                }
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return query.toString();
    }

    /**
     * A null body writes nothing and sets no Content-Type, which is how get differs from both
     * posts.
     */
    private static String request(String method, String url, String type, String body) {
        LogResp resp = new LogResp();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading may each take 15 seconds; a timeout lands in the catch as the
            // error text.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod(method);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", type);
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            // Only 200 counts as success: any other status, even 201, reports "HTTP <code>" and
            // its body is not read.
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // Reads until read reports the end of the stream, collecting the whole body in
                // memory.
                for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
                in.close();
                resp.succ = true;
                // The body is decoded as UTF-8 whatever charset the server declares.
                resp.result = bytes.toString("UTF-8");
            } else {
                resp.error = "HTTP " + code;
            }
            conn.disconnect();
        } catch (Exception e) {
            // Any failure, from a malformed URL to a dropped connection, becomes the exception's
            // text.
            resp.error = e.toString();
        }
        // fastjson leaves null fields out by default, so a 404 yields only succ false and error
        // "HTTP 404".
        return JSON.toJSONString(resp);
    }
}
