package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the QQ connect SDK's sign-in: there is no QQ app here, so login authorizes at once
 * the one QQ user of this device (an openid and access token made on first use and kept for the
 * process) and answers on the main thread like the real SDK: {ret, openid, access_token,
 * expires_in}.
 */
public class Tencent {

    private static final String OPENID = UUID.randomUUID().toString().replace("-", "").toUpperCase();
    private static final String ACCESS_TOKEN = UUID.randomUUID().toString().replace("-", "").toUpperCase();

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void login(Activity activity, String scope, final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    JSONObject response = new JSONObject();
                    response.put("ret", 0);
                    response.put("openid", OPENID);
                    response.put("access_token", ACCESS_TOKEN);
                    response.put("expires_in", 7776000);
                    listener.onComplete(response);
                } catch (Exception e) {
                    listener.onError(new UiError(-1, e.getMessage(), null));
                }
            }
        });
    }
}
