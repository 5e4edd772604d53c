/*
 * Callback interface the game implements to hear about logouts and account switches made inside
 * the SDK.
 */
package com.veltevio.sdk.access;

/**
 * sdk内部事件(登出, 切换账号)通知游戏
 */
public interface IGPSDKInnerEventObserver {

    void onSdkLogout();

    void onSdkSwitchAccount();
}
