/*
 * Stacks the engine view and the loading view in one frame, then waits for the platform's
 * beforeInit answer before it sets up the channel and loads the game. Game messages arrive as JSON
 * text through the engine's native interface, and onGameCall routes them by action. Replies go
 * back through answer, which tags each one with the action that asked and hands it to
 * platform.sendToGame. Each lifecycle callback is passed to the platform after the super call. The
 * loadError flag links the loading view's error and touch callbacks, so a tap after a failed load
 * starts a new one.
 */
package com.taldario.androidegret;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import engine.GameEngine;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game host: shows the loading screen, starts the channel through PlatformInstance, then
 * loads the game in the engine and hands the game's calls to the platform hooks and their
 * answers back to the game.
 */
public class MainActivity extends FragmentActivity {
    private static final String TAG = "MainActivity";

    FrameLayout root;
    GameEngine engine;
    GameLoadingView loadingView;
    LoginView<String> loginView;
    PlatformInstance platform;
    /**
     * Set by the loading view's error callback and cleared by the tap that retries. While it is
     * false, taps do nothing but are still consumed.
     */
    private boolean loadError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new GameEngine(this);
        // Every message the game sends to native code arrives here as one string.
        engine.setNativeInterface(new GameEngine.NativeInterface() {
            @Override
            public void callback(String message) {
                onGameCall(message);
            }
        });
        loadingView = new GameLoadingView(this);
        loadingView.addCallback(new LaunchCallback() {
            @Override
            public void onError() {
                loadError = true;
                loadingView.flashText();
            }

            @Override
            public void onSuccess() {
                // Removing the loading view uncovers the engine view beneath it. loadGame adds it
                // back if another load starts.
                root.removeView(loadingView);
            }

            @Override
            public boolean onTouch(MotionEvent event) {
                // A tap after a failed load tries again.
                if (loadError && event.getAction() == MotionEvent.ACTION_UP) {
                    loadError = false;
                    loadGame();
                }
                // Always returns true, so the engine view underneath gets no touches while the
                // loading view is in the frame.
                return true;
            }
        });
        root = new FrameLayout(this);
        // Children added later draw on top, so this order puts the loading view over the engine
        // view.
        root.addView(engine.getView());
        root.addView(loadingView);
        setContentView(root);
        loadingView.showText();

        platform = new PlatformInstance();
        // The engine must be set before anything reaches sendToGame, which forwards through it.
        platform.engine = engine;
        platform.onCreate(this, savedInstanceState);
        // Answers 0 each time the channel has signed a player in: (re)start the game.
        platform.beforeInit(this, new SDKCallback() {
            @Override
            public void callback(int code, Object data) {
                // Nonzero codes start nothing and leave the loading screen as it is. Each code 0
                // runs init and then loads the game again.
                if (code == 0) {
                    platform.init(MainActivity.this, answer("init"));
                    loadGame();
                }
            }
        });
    }

    private void loadGame() {
        // After a successful load the view was removed, so a reload first puts it back on top.
        if (loadingView.getParent() == null) {
            root.addView(loadingView);
        }
        loadingView.showLoading();
        engine.load(PlatformInstance.loadUrl, loadingView);
    }

    /**
     * The game's calls: {"action": hook name, "data": its argument}.
     */
    private void onGameCall(String message) {
        // A null from toJSON means the text is not a call, and it is logged and dropped.
        JSONObject call = new JSONMessage(message).toJSON();
        if (call == null) {
            Log.e(TAG, "not a call: " + message);
            return;
        }
        String action = call.optString("action");
        // optString gives an empty string for a missing key. A call with no action falls to
        // default, and one with no data passes the empty string on.
        String data = call.optString("data");
        switch (action) {
            case "login":
                showLogin();
                break;
            case "afterLogin":
                platform.afterLogin();
                break;
            case "pay":
                try {
                    // data holds the order as JSON text. Empty or malformed text throws, and the
                    // pay call is dropped with only a log line, so the game gets no answer.
                    platform.pay(this, payInfo(new JSONObject(data)), answer(action));
                } catch (JSONException e) {
                    Log.e(TAG, "pay: no order " + data);
                }
                break;
            case "logout":
                platform.logout(this, answer(action));
                break;
            case "exit":
                platform.beforeExit(this, answer(action));
                break;
            case "openForum":
                platform.openForum(data);
                break;
            case "openGift":
                platform.openGift(data);
                break;
            case "onRegister":
                platform.onRegister(this, new UserInfo(data));
                break;
            case "onLogin":
                platform.onLogin(this, new UserInfo(data));
                break;
            case "onUpdate":
                platform.onUpdate(this, new UserInfo(data));
                break;
            case "preCreate":
                platform.preCreate(this, new UserInfo(data));
                break;
            case "preEnter":
                platform.preEnter(this, new UserInfo(data));
                break;
            default:
                // Unknown actions get no answer either.
                Log.e(TAG, "unknown call: " + message);
        }
    }

    /**
     * The login choice: one button per channel this build carries.
     */
    private void showLogin() {
        loginView = new LoginView<String>(this, new SDKCallback<String>() {
            @Override
            public void callback(int code, String channel) {
                root.removeView(loginView);
                // Only a channel that testChannel accepts starts the platform login. For any other
                // channel the view just closes.
                if (PlatformName.testChannel(channel)) {
                    platform.login(MainActivity.this, answer("login"));
                }
            }
        });
        // One button, for the channel id this build was made with.
        loginView.addButton(R.drawable.launcher, R.string.accountLogin, BuildConfig.CHANNEL_ID);
        root.addView(loginView);
    }

    /**
     * Keeps the whole order and copies four of its fields. Missing fields become empty strings, so
     * {"money":"6"} gives cost 6 with an empty item name, id and item id.
     */
    private PayInfo payInfo(JSONObject order) {
        PayInfo payInfo = new PayInfo();
        payInfo.orderInfo = order;
        payInfo.cost = order.optString("money");
        payInfo.itemName = order.optString("subject");
        payInfo.id = order.optString("order_no");
        payInfo.itemId = order.optString("product_id");
        return payInfo;
    }

    /**
     * The channel's code and data go to the game unchanged, under the action that asked for them.
     */
    private SDKCallback answer(final String action) {
        return new SDKCallback() {
            @Override
            public void callback(int code, Object data) {
                platform.sendToGame(action, code, data);
            }
        };
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back does not finish the activity here. The platform's exit flow
        // decides, and its answer reaches the game as exit.
        platform.beforeExit(this, answer("exit"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        platform.onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        platform.onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        platform.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        platform.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        platform.onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The platform's onDestroy runs after super.onDestroy, so the activity is already being
        // torn down when the platform sees it.
        platform.onDestroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        platform.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        platform.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        platform.onConfigurationChanged(newConfig);
    }
}
