/*
 * Declares what the SDK offers the game: lifecycle and activity-result forwarding, init with the
 * game's app id and key, login, relogin, logout, session queries, purchase, player info upload,
 * exit and configuration. Results of init, login, buy, the player info calls and exit come back
 * through the observer passed with each call.
 */
package com.veltevio.sdk.access;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * sdk对游戏提供的接口
 */
public interface IGPApi {

    void onStart(Activity act);

    void onCreate(Activity act);

    void onStop(Activity act);

    void onDestroy(Activity act);

    void onResume(Activity act);

    void onPause(Activity act);

    void onRestart(Activity act);

    void onNewIntent(Activity act);

    void onActivityResult(Activity act, int requestCode, int resultCode, Intent data);

    String getVersion();

    void setLogOpen(boolean isOn);

    void initSdk(Context context, String cpAppID, String cpAppKey, IGPSDKInitObsv obsv);

    boolean isLogin();

    String getLoginToken();

    String getLoginUin();

    void logout();

    void login(Context context, IGPUserObsv obsv);

    /**
     * Overloads are chosen at compile time: an argument typed as Activity binds here, and any
     * other Context binds to the overload above.
     */
    void login(Activity context, IGPUserObsv obsv);

    void reLogin(Context context, IGPUserObsv obsv);

    void buy(GPSDKGamePayment payParam, IGPPayObsv obsv);

    void createPlayerInfo(GPSDKPlayerInfo gpsdkPlayerInfo, IGPUploadPlayerInfoObsv obsv);

    void uploadPlayerInfo(GPSDKPlayerInfo gpsdkPlayerInfo, IGPUploadPlayerInfoObsv obsv);

    String getAccountName();

    void exit(IGPExitObsv obsv);

    void setSDKInnerEventObserver(IGPSDKInnerEventObserver innerEventObserver);

    void configure(int config);

    String getChannelName();
}
