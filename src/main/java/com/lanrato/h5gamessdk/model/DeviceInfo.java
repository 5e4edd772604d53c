/*
 * Reports the device's brand, model, Android release and API level to the web page as a JSON
 * string.
 */
package com.lanrato.h5gamessdk.model;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息，给网页使用
 */
public class DeviceInfo {

    public String getDeviceInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("brand", Build.BRAND);
            info.put("model", Build.MODEL);
            info.put("os_version", Build.VERSION.RELEASE);
            // sdk_int goes in as a number and the rest as strings. On a JSONException, the keys
            // already put are still returned.
            info.put("sdk_int", Build.VERSION.SDK_INT);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info.toString();
    }
}
