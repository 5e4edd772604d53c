/*
 * Keeps key-value pairs in one JSON object stored under a single SharedPreferences entry. Each
 * read parses the stored string anew, and each write reads, updates and saves the whole object
 * under this instance's lock. A stored value that no longer parses is treated as empty, so the
 * next write replaces it.
 */
package com.veltevio.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与SPCenter分开的存储: 所有值放在一个json里, 存为一个SharedPreferences字段
 */
public class JsonSpCenter {
    private static final String SP_NAME = "gp_sdk_json_sp";
    private static final String KEY_JSON = "json";
    private static JsonSpCenter sInstance = new JsonSpCenter();

    public static JsonSpCenter getInstance() {
        return sInstance;
    }

    private SharedPreferences getSp() {
        // Resolved on every call; if no Application can be found, this throws
        // NullPointerException.
        return ApplicationUtils.getApplication().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    private JSONObject read() {
        try {
            return new JSONObject(getSp().getString(KEY_JSON, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private synchronized void put(String key, Object value) {
        JSONObject json = read();
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // the next read sees the new value.
        getSp().edit().putString(KEY_JSON, json.toString()).apply();
    }

    public boolean contains(String key) {
        return read().has(key);
    }

    public void putLong(String key, long value) {
        put(key, value);
    }

    public long getLong(String key) {
        // A missing key or a non-numeric value gives 0.
        return read().optLong(key, 0);
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    /**
     * 没有该字段时返回""
     */
    public String getString(String key) {
        return read().optString(key, "");
    }
}
