package com.zaltedex.smc.sdk.utils;

import android.util.Log;

/** Stand-in for the SMC payment SDK's logger: the Android log. */
public class LogUtil {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
