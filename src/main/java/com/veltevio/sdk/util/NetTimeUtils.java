/*
 * Estimates network time with one background request to the SDK server, storing the difference
 * between the reply's Date header and the local clock. getTime adds that offset to the local
 * clock, so it returns plain local time until the request succeeds.
 */
package com.veltevio.sdk.util;

import com.veltevio.sdk.https.GPServerRequest;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络时间: 取sdk服务端应答的Date头与本机时间的差, 取不到时用本机时间
 */
public class NetTimeUtils {
    private static volatile long sOffset = 0;

    public static void initNetTime() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(GPServerRequest.BASE_URL).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.getResponseCode();
                    long date = conn.getDate();
                    conn.disconnect();
                    // getDate returns 0 when the header is absent, which leaves the offset
                    // unchanged.
                    if (date > 0) {
                        sOffset = date - System.currentTimeMillis();
                    }
                } catch (Exception e) {
                    LogTool.i("NetTimeUtils", "initNetTime " + e);
                }
            }
        }).start();
    }

    /**
     * @return 毫秒
     */
    public static long getTime() {
        return System.currentTimeMillis() + sOffset;
    }
}
