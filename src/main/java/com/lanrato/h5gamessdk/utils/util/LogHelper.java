/*
 * Writes info and debug lines under a tag the caller gives, with no debug switch.
 */
package com.lanrato.h5gamessdk.utils.util;

import android.util.Log;

/**
 * 带tag的日志
 */
public class LogHelper {

    public static void i(String tag, String msg) {
        // A null message is logged as the text null.
        Log.i(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
