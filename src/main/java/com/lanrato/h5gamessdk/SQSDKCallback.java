package com.lanrato.h5gamessdk;

/**
 * SDK 回调
 */
public interface SQSDKCallback {

    /**
     * @param code 0 成功
     * @param msg 说明
     */
    void callback(int code, String msg);
}
