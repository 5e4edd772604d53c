/*
 * Wraps Log.i behind a static switch that starts on; only the info level is offered.
 */
package com.veltevio.sdk.util;

import android.util.Log;

/**
 * 可开关的日志
 */
public class LogTool {
    private static boolean sLogOn = true;

    public static void setLogOn(boolean logOn) {
        sLogOn = logOn;
    }

    public static void i(String tag, String msg) {
        if (sLogOn) {
            Log.i(tag, msg);
        }
    }
}
