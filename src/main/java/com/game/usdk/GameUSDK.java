package com.game.usdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.game.usdk.listener.GameUExitListener;
import com.game.usdk.listener.GameUInitListener;
import com.game.usdk.listener.GameULoginListener;
import com.game.usdk.listener.GameULogoutListener;
import com.game.usdk.listener.GameUPayListener;
import com.game.usdk.listener.GameUSwitchAccountListener;
import com.game.usdk.model.GameUGameData;
import com.game.usdk.model.GameUOrder;
import com.game.usdk.model.GameUParams;
import com.game.usdk.platform.Platform;
import com.game.usdk.xutils.tools.PermissionManager;
import com.game.usdk.xutils.tools.log.LoggerU;

import java.io.InputStream;
import java.util.Properties;

/**
 * The unified SDK: the game's one entry to whichever platform the app ships with. The platform
 * class, the platform id and the platform's app id and key come from assets/usdk.properties.
 */
public class GameUSDK {
    private static final String CONFIG = "usdk.properties";

    private static GameUSDK instance;
    private GameUParams params;
    private Platform platform;
    private GameUSwitchAccountListener switchAccountListener;

    public static synchronized GameUSDK getInstance() {
        if (instance == null) instance = new GameUSDK();
        return instance;
    }

    public GameUParams getParams() {
        return params;
    }

    /**
     * The platform's id at the game's servers (the appid of the channel lookup).
     */
    public String getPlatformId() {
        return params.getString("platformId");
    }

    /**
     * Reads the configuration once and makes the platform it names.
     */
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        if (params == null) {
            Properties properties = new Properties();
            try {
                InputStream in = activity.getAssets().open(CONFIG);
                properties.load(in);
                in.close();
            } catch (Exception e) {
                LoggerU.e("no " + CONFIG + ": " + e);
            }
            params = new GameUParams(properties);
        }
        platform = null;
        String name = params.getString("platform");
        if (name != null && name.length() > 0) {
            try {
                platform = (Platform) Class.forName(name).getConstructor(Context.class).newInstance(activity);
            } catch (Exception e) {
                LoggerU.e("platform " + name + " not made: " + e);
            }
        }
        if (platform != null) {
            platform.setSwitchAccountListener(switchAccountListener);
            platform.onCreate(savedInstanceState);
        }
    }

    public void setSwitchAccountListener(GameUSwitchAccountListener listener) {
        this.switchAccountListener = listener;
        if (platform != null) platform.setSwitchAccountListener(listener);
    }

    /**
     * Asks for the permissions the SDKs need, then starts the platform. The game goes on only
     * after init, so the other calls find a platform.
     */
    public void init(Activity activity, GameUInitListener listener) {
        PermissionManager.getInstance(activity).initPermissions();
        if (platform == null) {
            listener.initFail(-1, "未配置渠道平台");
            return;
        }
        platform.init(activity, listener);
    }

    public void login(Context context, GameULoginListener listener) {
        platform.login(context, listener);
    }

    public void pay(Activity activity, GameUOrder order, GameUPayListener listener) {
        platform.pay(activity, order, listener);
    }

    public void logout(Context context, GameULogoutListener listener) {
        platform.logout(context, listener);
    }

    public void exit(Context context, GameUExitListener listener) {
        if (platform != null) platform.exit(context, listener);
    }

    public void reportData(GameUGameData gameData) {
        platform.reportData(gameData);
    }

    /**
     * Opens a platform feature (1 forum, 2 gift); the platforms here have none.
     */
    public void performFeature(int type) {
        LoggerU.i("performFeature " + type + ": not offered by the platform");
    }

    public void onNewIntent(Intent intent) {
    }

    public void onRestart() {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        if (platform != null) platform.onDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }
}
