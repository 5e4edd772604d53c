/*
 * Filters SDK log output through a debug switch that starts off and a minimum level. d, i, w and e
 * all go through print.
 */
package com.lanrato.h5gamessdk.utils.util;

import android.util.Log;

/**
 * SDK 日志，网页可通过sdkLogSetting打开并设置输出级别
 */
public class Logger {

    private static final String TAG = "SQH5SDK";

    private static boolean debug = false;
    /** 输出的最低级别（android.util.Log 的级别，如 Log.INFO） */
    private static int debugLevel = Log.VERBOSE;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void setDebugLevel(int level) {
        debugLevel = level;
    }

    public static void d(String msg) {
        print(Log.DEBUG, msg);
    }

    public static void i(String msg) {
        print(Log.INFO, msg);
    }

    public static void w(String msg) {
        print(Log.WARN, msg);
    }

    public static void e(String msg) {
        print(Log.ERROR, msg);
    }

    private static void print(int level, String msg) {
        // Both conditions must hold. With debug on and the level set to Log.WARN, w and e print
        // but d and i do not. The default VERBOSE lets every level through.
        if (debug && level >= debugLevel) {
            Log.println(level, TAG, String.valueOf(msg));
        }
    }
}
