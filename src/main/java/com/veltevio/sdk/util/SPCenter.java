/*
 * Reads and writes strings in the SDK's own SharedPreferences file, found through the reflective
 * Application lookup on each call.
 */
package com.veltevio.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * sdk的SharedPreferences
 */
public class SPCenter {
    private static final String SP_NAME = "gp_sdk_sp";

    private static SharedPreferences getSp() {
        return ApplicationUtils.getApplication().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return getSp().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        // apply saves in the background; reads see the new value at once.
        getSp().edit().putString(key, value).apply();
    }
}
