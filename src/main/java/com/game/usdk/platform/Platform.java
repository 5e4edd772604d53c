package com.game.usdk.platform;

import android.content.Context;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.game.usdk.GameUSDK;
import com.game.usdk.listener.GameUExitListener;
import com.game.usdk.listener.GameUInitListener;
import com.game.usdk.listener.GameULoginListener;
import com.game.usdk.listener.GameULogoutListener;
import com.game.usdk.listener.GameUPayListener;
import com.game.usdk.listener.GameUSwitchAccountListener;
import com.game.usdk.model.GameUGameData;
import com.game.usdk.model.GameUOrder;
import com.game.usdk.model.GameUPlatformUser;
import com.game.usdk.model.GameUser;
import com.game.usdk.xutils.http.GameSDKCallback;
import com.game.usdk.xutils.http.HttpTask;

import java.util.HashMap;

/**
 * One channel platform behind GameUSDK. A platform only signs in, pays and reports through its
 * own SDK; the unified SDK's server verifies its sign-in and numbers its orders.
 */
public abstract class Platform {
    public static final String VERIFY_URL = "https://usdk.game.example/user/verify";
    public static final String ORDER_URL = "https://usdk.game.example/order/create";

    protected Context platformContext;
    protected GameUSwitchAccountListener switchAccountListener;
    private GameUser user;

    public Platform(Context context) {
        this.platformContext = context;
    }

    protected abstract void initPlatform(Context context, GameUInitListener listener);

    protected abstract void loginPlatform(Context context, GameULoginListener listener);

    /**
     * @param moid the unified SDK's order number
     * @param data the order as the unified SDK's server stored it (JSON text)
     */
    protected abstract void payPlatform(Context context, GameUOrder order, String moid, String data, GameUPayListener listener);

    public void setSwitchAccountListener(GameUSwitchAccountListener listener) {
        this.switchAccountListener = listener;
    }

    public void init(Context context, GameUInitListener listener) {
        initPlatform(context, listener);
    }

    public void login(Context context, GameULoginListener listener) {
        loginPlatform(context, listener);
    }

    /**
     * Places the order at the unified SDK's server for the signed-in player, then hands it to the
     * platform's pay.
     */
    public void pay(final Context context, final GameUOrder order, final GameUPayListener listener) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", user == null ? "" : user.getToken());
        params.put("pid", GameUSDK.getInstance().getPlatformId());
        params.put("money", order.getRealPayMoney() + "");
        params.put("radio", order.getRadio() + "");
        params.put("server_id", order.getServerId() + "");
        params.put("server_name", order.getServerName());
        params.put("role_id", order.getRoleId());
        params.put("role_name", order.getRoleName());
        params.put("order_time", order.getOrderTime());
        params.put("sign", order.getSign());
        params.put("cp_order_id", order.getCpOrderId());
        params.put("product_id", order.getProductId());
        params.put("product_name", order.getProductName());
        params.put("ext", order.getExt());
        new HttpTask(context).post(ORDER_URL, params, new GameSDKCallback() {
            @Override
            public void onSuccess(String data, String msg) {
                JSONObject json = JSON.parseObject(data);
                payPlatform(context, order, json.getString("moid"), json.getString("data"), listener);
            }

            @Override
            public void onError(int code, String msg) {
                listener.payFail(code, msg);
            }

            @Override
            public void onNetError(String error) {
                listener.payFail(-1, error);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onDestroy() {
    }

    /**
     * Ends the session here; a platform that also signs out its own SDK does so after this.
     */
    public void logout(Context context, GameULogoutListener listener) {
        user = null;
        listener.logoutSuccess();
    }

    public void reportData(GameUGameData gameData) {
    }

    public void exit(Context context, GameUExitListener listener) {
    }

    /**
     * Has the unified SDK's server verify the platform's sign-in; its answer carries the token
     * the game gets.
     */
    protected void loginVerifyToken(Context context, GameUPlatformUser platformUser, final GameULoginListener listener) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("pid", GameUSDK.getInstance().getPlatformId());
        params.put("puid", platformUser.getPuid());
        params.put("ptoken", platformUser.getPtoken());
        params.put("puname", platformUser.getPuname());
        // No loading dialog: platforms may answer their sign-in off the main thread.
        new HttpTask(context, false, false).post(VERIFY_URL, params, new GameSDKCallback() {
            @Override
            public void onSuccess(String data, String msg) {
                user = new GameUser(JSON.parseObject(data).getString("token"));
                listener.loginSuccess(user);
            }

            @Override
            public void onError(int code, String msg) {
                listener.loginFail(code, msg);
            }

            @Override
            public void onNetError(String error) {
                listener.loginFail(-1, error);
            }
        });
    }
}
