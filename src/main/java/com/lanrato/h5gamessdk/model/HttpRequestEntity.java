/*
 * Turns a Bundle into a JSON object of request parameters and can add the SDK's common parameters.
 * toString gives the JSON text to send.
 */
package com.lanrato.h5gamessdk.model;

import android.os.Build;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求参数：bundle里的参数，加上SDK的公共参数
 */
public class HttpRequestEntity {

    private JSONObject params = new JSONObject();

    /**
     * @param bundle 请求参数
     * @param addCommonParams 是否加上公共参数（game_id、os、os_version、time）
     */
    public HttpRequestEntity(Bundle bundle, boolean addCommonParams) {
        try {
            for (String key : bundle.keySet()) {
                // String.valueOf turns each value into text, so numbers become strings and a null
                // value becomes the text null.
                params.put(key, String.valueOf(bundle.get(key)));
            }
            if (addCommonParams) {
                // Common keys are put after the bundle's and overwrite any bundle entry with the
                // same name. A null appid removes game_id, since put with null removes the key.
                // time is in seconds, so 12345 ms gives 12.
                params.put("game_id", UserInformation.getInstance().getAppid());
                params.put("os", "android");
                params.put("os_version", Build.VERSION.RELEASE);
                params.put("time", System.currentTimeMillis() / 1000);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return params.toString();
    }
}
