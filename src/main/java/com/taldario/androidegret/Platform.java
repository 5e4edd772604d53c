/*
 * Base for channel adapters. Subclasses implement the game-facing hooks, the lifecycle methods do
 * nothing by default, and onCreate records the activity. Results and notices reach the game
 * through sendToGame, which wraps action, code and data in a JSON message and hands it to the
 * engine. finishInit, callGameLogout and callSwitchUser are fixed uses of sendToGame. The engine
 * field must be set before the first message, and onCreate must have run before setScreenOn.
 */
package com.taldario.androidegret;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import engine.GameEngine;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's side of a channel: the host hands the game's calls to these hooks, and the answers
 * and notices go back to the game as {"action", "code", "data"} messages.
 */
public abstract class Platform {

    protected FragmentActivity activity;
    protected UserInfo userInfo;
    // the engine that holds the game; set by the host
    protected GameEngine engine;

    public abstract void beforeInit(FragmentActivity activity, SDKCallback sdkCallback);

    public abstract void init(FragmentActivity activity, SDKCallback sdkCallback);

    public abstract void login(FragmentActivity activity, SDKCallback sdkCallback);

    public abstract void logout(FragmentActivity activity, SDKCallback sdkCallback);

    public abstract void doLogout(FragmentActivity activity, SDKCallback sdkCallback);

    public abstract void pay(FragmentActivity activity, PayInfo payInfo, SDKCallback sdkCallback);

    public abstract void beforeExit(FragmentActivity activity, SDKCallback<String> callback);

    public abstract void openForum(String uid);

    public abstract void openGift(String uid);

    public abstract void onRegister(FragmentActivity activity, UserInfo userInfo);

    public abstract void onLogin(FragmentActivity activity, UserInfo userInfo);

    public abstract void onUpdate(FragmentActivity activity, UserInfo userInfo);

    public abstract void preCreate(FragmentActivity activity, UserInfo userInfo);

    public abstract void preEnter(FragmentActivity activity, UserInfo userInfo);

    public void afterLogin() {
    }

    /**
     * A subclass that overrides this without calling super leaves activity null for setScreenOn.
     */
    public void onCreate(FragmentActivity activity, Bundle savedInstanceState) {
        this.activity = activity;
    }

    public void onNewIntent(Intent intent) {
    }

    public void onRestart(FragmentActivity activity) {
    }

    public void onStart(FragmentActivity activity) {
    }

    public void onResume(FragmentActivity activity) {
    }

    public void onPause(FragmentActivity activity) {
    }

    public void onStop(FragmentActivity activity) {
    }

    public void onDestroy(FragmentActivity activity) {
    }

    public void onActivityResult(FragmentActivity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    /**
     * Tells the game the channel is ready (code 0).
     */
    public void finishInit(int code, String data) {
        sendToGame("finishInit", code, data);
    }

    /**
     * Tells the game the player was logged out from the channel's own screens.
     */
    public void callGameLogout() {
        // JSONObject.put with null data leaves the data key out, so this sends
        // {"action":"logout","code":2}.
        sendToGame("logout", 2, null);
    }

    /**
     * Tells the game another account has signed in; it asks for the token again.
     */
    public void callSwitchUser() {
        // As with logout, the null data means the message carries only action and code, here code
        // 0.
        sendToGame("switchUser", 0, null);
    }

    public void setScreenOn(boolean on) {
        if (on) {
            // Uses the activity stored by onCreate, not one passed in.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void showError(FragmentActivity activity, String title, String content, SweetAlertDialog.OnSweetClickListener listener) {
        // Shows at once on the activity passed in, which need not be the stored one.
        new SweetAlertDialog(activity, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(title)
                .setContentText(content)
                .setConfirmClickListener(listener)
                .show();
    }

    public void sendToGame(String action, int code, Object data) {
        JSONObject message = new JSONObject();
        try {
            // A String in data goes out as a quoted string, not parsed, so JSON text placed there
            // arrives as text inside the message.
            message.put("action", action);
            message.put("code", code);
            message.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The engine must already be set; a null engine makes this throw NullPointerException.
        engine.callGame(new JSONMessage(message).toString());
    }
}
