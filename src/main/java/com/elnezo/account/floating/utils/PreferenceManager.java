/*
 * Wraps one private SharedPreferences file of SDK settings. Each getter returns a default when the
 * key is missing: an empty string, false or 0. Each setter writes one key and commits it.
 * FloatView reads and writes the docking side here.
 */
package com.elnezo.account.floating.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK自己的配置项（游戏id、悬浮球位置、礼包与活动提示的状态、更新信息）
 */
public class PreferenceManager {
    private static final String PREFERENCE_NAME = "sdk2345_config";
    private static final String KEY_GAME_ID = "gameId";
    private static final String KEY_DISPLAY_RIGHT = "displayRight";
    private static final String KEY_FIRST_SUCCESS_GET = "firstSuccessGet";
    private static final String KEY_GET_GIFT_CLICK = "getGiftClick";
    private static final String KEY_EVENT_TOAST_DATE = "eventToastDate";
    private static final String KEY_EVENT_TOAST_TIMES = "eventToastTimes";
    private static final String KEY_FIRST_FLOAT_VIEW = "firstFloatView";
    private static final String KEY_GAME_PACKAGE_NAME = "gamePackageName";
    private static final String KEY_UPDATE_PATH = "updatePath";

    private SharedPreferences preferences;

    public PreferenceManager(Context context) {
        preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public String getGameId() {
        return preferences.getString(KEY_GAME_ID, "");
    }

    public void setGameId(String gameId) {
        // commit writes to disk on the calling thread before returning, and this holds for every
        // setter in this class.
        preferences.edit().putString(KEY_GAME_ID, gameId).commit();
    }

    /** 悬浮球是否停靠在屏幕右侧 */
    public boolean isDisplayRight() {
        // Defaults to false, so the button starts on the left, where FloatView leaves x unchanged.
        return preferences.getBoolean(KEY_DISPLAY_RIGHT, false);
    }

    public void setDisplayRight(boolean right) {
        preferences.edit().putBoolean(KEY_DISPLAY_RIGHT, right).commit();
    }

    public boolean getFirstSuccessGet() {
        return preferences.getBoolean(KEY_FIRST_SUCCESS_GET, false);
    }

    public void setFirstSuccessGet(boolean success) {
        preferences.edit().putBoolean(KEY_FIRST_SUCCESS_GET, success).commit();
    }

    public boolean getGetGiftClick() {
        return preferences.getBoolean(KEY_GET_GIFT_CLICK, false);
    }

    public void setGetGiftClick(boolean click) {
        preferences.edit().putBoolean(KEY_GET_GIFT_CLICK, click).commit();
    }

    /** 活动提示最近一次计数的日期（毫秒） */
    public long getEventToastDate() {
        return preferences.getLong(KEY_EVENT_TOAST_DATE, 0);
    }

    public void setEventToastDate() {
        // Takes no argument and always stores the current time, so the value marks the last call.
        preferences.edit().putLong(KEY_EVENT_TOAST_DATE, System.currentTimeMillis()).commit();
    }

    public int getEventToastTimes() {
        return preferences.getInt(KEY_EVENT_TOAST_TIMES, 0);
    }

    public void setEventToastTimes(int times) {
        preferences.edit().putInt(KEY_EVENT_TOAST_TIMES, times).commit();
    }

    /**
     * Removes the key instead of writing a value, so any later read gets the default that read
     * supplies.
     */
    public void deleteFirstFloatView() {
        preferences.edit().remove(KEY_FIRST_FLOAT_VIEW).commit();
    }

    public void setGamePackageName(String packageName) {
        preferences.edit().putString(KEY_GAME_PACKAGE_NAME, packageName).commit();
    }

    public void setUpdatePath(String path) {
        preferences.edit().putString(KEY_UPDATE_PATH, path).commit();
    }
}
