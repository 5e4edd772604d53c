/*
 * Tracks sign-in through the pst value saved in the SDK's shared preferences. logout empties that
 * value and then reports to the caller.
 */
package com.lanrato.h5gamessdk.manager;

import android.app.Activity;

import com.lanrato.h5gamessdk.SQSDKCallback;
import com.lanrato.h5gamessdk.utils.util.ApplicationPrefUtils;

/**
 * 登录状态管理
 */
public class LoginManager {

    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * 注销：清除保存的pst，再通知回调
     */
    public void logout(Activity activity, SQSDKCallback callback) {
        // The key stays with an empty value, so a later read returns the empty string rather than
        // the caller's default.
        ApplicationPrefUtils.setString(activity, "app_pst", "");
        // A null callback is allowed, and the pst is cleared either way. The callback gets code 0
        // and the text logout.
        if (callback != null) {
            callback.callback(0, "logout");
        }
    }
}
