/*
 * Sends the SDK's server calls: initialization, simulated login, orders and role uploads. Each
 * builds a path and hands a JSON body to one shared post routine. Only initRequest builds its own
 * body; the other calls take prepared bytes from the caller. post queues the request on a single
 * worker thread, reads the whole response body as UTF-8, then chooses the listener method from the
 * status code.
 */
package com.veltevio.sdk.https;

import android.content.Context;

import com.veltevio.sdk.https.base.IProtoRequestListener;
import com.veltevio.sdk.util.ApplicationUtils;
import com.veltevio.sdk.util.LogTool;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * sdk服务端请求: POST json(utf-8) 到 BASE_URL + 接口名, 在一个后台线程按调用顺序依次执行(回调也按此顺序).
 * 返回200时回调onSuccess(200, json字符串), 其他状态码回调onFailure(状态码, 返回内容), 网络异常回调onNetException
 */
public class GPServerRequest {
    private static final String TAG = "GPServerRequest";
    public static final String BASE_URL = "https://bridge.sdk.example/gpsdk/";
    /**
     * A slow or timed-out request holds up every request queued behind it.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * 服务端初始化, 请求体: partner_id, package_name, game_ver_name, game_ver_code
     */
    public static void initRequest(Context context, int partnerId, IProtoRequestListener listener) {
        // A failure while building the body reports onNetException right away on the caller's
        // thread, unlike post's callbacks, which run on the worker thread.
        try {
            JSONObject params = new JSONObject();
            params.put("partner_id", partnerId);
            params.put("package_name", context.getPackageName());
            params.put("game_ver_name", ApplicationUtils.getAppVersionName(context));
            params.put("game_ver_code", ApplicationUtils.getAppVersionCode(context));
            post("init", params.toString().getBytes("utf-8"), listener);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onNetException();
        }
    }

    public static void loginSimulationRequest(Context context, byte[] json, IProtoRequestListener listener) {
        post("login", json, listener);
    }

    public static void paySimulationRequest(Context context, String zuid, byte[] json, IProtoRequestListener listener) {
        // zuid is URL-encoded, and a null zuid becomes an empty value instead of failing.
        post("order?zuid=" + encode(zuid), json, listener);
    }

    public static void uploadPlayerInfoRequest(Context context, int partnerId, byte[] json, IProtoRequestListener listener) {
        // partnerId is an int, so it needs no encoding.
        post("role?partner_id=" + partnerId, json, listener);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "utf-8");
        } catch (IOException e) {
            // UTF-8 is a required charset, so this path is not expected; the empty string keeps
            // the query well formed.
            return "";
        }
    }

    private static void post(final String api, final byte[] json, final IProtoRequestListener listener) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                int code;
                String response;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(BASE_URL + api).openConnection();
                    // Connecting and reading each time out after 10 seconds; a timeout is an
                    // IOException and so ends in onNetException.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(json);
                    out.close();
                    code = conn.getResponseCode();
                    // Codes of 400 and above carry their body on the error stream, since
                    // getInputStream throws for them.
                    InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    // getErrorStream can be null when there is no body, which leaves an empty
                    // response string.
                    if (in != null) {
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            body.write(buffer, 0, n);
                        }
                        in.close();
                    }
                    response = body.toString("utf-8");
                    conn.disconnect();
                } catch (IOException e) {
                    LogTool.i(TAG, api + " net exception " + e);
                    listener.onNetException();
                    return;
                }
                LogTool.i(TAG, api + " " + code);
                // Only exactly 200 counts as success; other 2xx and 3xx codes reach onFailure with
                // their body. Example: 201 with a JSON body becomes onFailure(201, body).
                if (code == HttpURLConnection.HTTP_OK) {
                    listener.onSuccess(code, response);
                } else {
                    listener.onFailure(code, response);
                }
            }
        });
    }
}
