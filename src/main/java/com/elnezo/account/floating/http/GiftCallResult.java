/*
 * Parses the gift-list reply. It reads code and msg, then, when code is 0, appends one GiftInfo
 * per element of the info array to infos in array order.
 */
package com.elnezo.account.floating.http;

import android.util.Log;

import com.elnezo.account.model.AccountBaseCallResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GiftCallResult extends AccountBaseCallResult {

    /**
     * Starts empty, so callers get an empty list rather than null when code is non-zero. If
     * parsing fails partway, entries added before the failure remain.
     */
    public ArrayList<GiftInfo> infos = new ArrayList<GiftInfo>();

    @Override
    public void fill(String result) throws Exception {
        Log.i("json1", result);
        try {
            JSONObject json = new JSONObject(result);
            code = json.optInt("code");
            msg = json.optString("msg");

            if (code == 0) {
                // optJSONArray gives null when info is absent or not an array. length() then
                // throws, and the catch reports code -1.
                JSONArray jsonArray = json.optJSONArray("info");
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject infoObj = jsonArray.getJSONObject(i);
                    GiftInfo info = new GiftInfo();
                    info.parseObject(infoObj);

                    infos.add(info);
                }
            }
        } catch (Exception e) {
            code = -1;
            msg = "返回解析出错";
        }
    }
}
