/*
 * Keeps one game callback for each integer type in a process-wide singleton; setting a type again
 * replaces the earlier callback, and getCallback returns null for a type never set.
 */
package com.lanrato.h5gamessdk.callback;

import android.util.SparseArray;

import com.lanrato.h5gamessdk.SQSDKCallback;

/**
 * 按类型保存游戏设置的回调（6 切换帐号）
 */
public class CallbackManager {

    private static CallbackManager instance;

    /**
     * SparseArray maps int keys without boxing; unlike getInstance, its access is not
     * synchronized.
     */
    private final SparseArray<SQSDKCallback> callbacks = new SparseArray<SQSDKCallback>();

    private CallbackManager() {
    }

    public static synchronized CallbackManager getInstance() {
        if (instance == null) {
            instance = new CallbackManager();
        }
        return instance;
    }

    public void setCallback(int type, SQSDKCallback callback) {
        callbacks.put(type, callback);
    }

    public SQSDKCallback getCallback(int type) {
        return callbacks.get(type);
    }
}
