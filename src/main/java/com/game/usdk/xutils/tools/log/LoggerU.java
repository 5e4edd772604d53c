/*
 * Filters log lines against one static level shared by the whole process; setDebugLevel changes it
 * for every later call, and 0 or below silences even errors.
 */
package com.game.usdk.xutils.tools.log;

import android.util.Log;

/**
 * The unified SDK's log. Level 1 writes errors, 2 also info, 3 also debug lines.
 */
public class LoggerU {
    private static final String TAG = "GameUSDK";

    private static int debugLevel = 1;

    public static void setDebugLevel(int level) {
        debugLevel = level;
    }

    public static void e(String msg) {
        // String.valueOf turns a null message into the text "null".
        if (debugLevel >= 1) Log.e(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        if (debugLevel >= 2) Log.i(TAG, String.valueOf(msg));
    }

    public static void d(String msg) {
        if (debugLevel >= 3) Log.d(TAG, String.valueOf(msg));
    }
}
