/*
 * Reports the outcome of init; GameUSDK.init sends initFail with -1 when no platform is
 * configured.
 */
package com.game.usdk.listener;

public interface GameUInitListener {

    void initSuccess();

    void initFail(int code, String message);
}
