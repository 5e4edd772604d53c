/*
 * Parses the pay-activity event reply. It always reads code and msg, and builds an EventInfo from
 * the info object only when code is 0. On code 0, a missing info object or invalid JSON is caught
 * and becomes code -1 with a parse-error message.
 */
package com.elnezo.account.floating.http;

import android.util.Log;

import com.elnezo.account.model.AccountBaseCallResult;

import org.json.JSONObject;

public class EventCallResult extends AccountBaseCallResult {

    public EventInfo eventInfo;

    @Override
    public void fill(String result) throws Exception {

        try {
            Log.e("jy", result);
            JSONObject json = new JSONObject(result);
            code = json.optInt("code");
            msg = json.optString("msg");

            if (code == 0) {
                JSONObject info = json.getJSONObject("info");

                eventInfo = new EventInfo();
                eventInfo.parseObject(info);
            }
        } catch (Exception e) {
            code = -1;
            msg = "返回解析出错";
        }
    }
}
