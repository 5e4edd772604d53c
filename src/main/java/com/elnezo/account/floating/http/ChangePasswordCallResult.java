/*
 * Parses a change-password reply into a numeric code and message; malformed JSON is not thrown but
 * becomes code -1 with a parse-error message, and hasMore always reports false.
 */
package com.elnezo.account.floating.http;

import com.elnezo.http.BaseResponseData;

import org.json.JSONObject;

public class ChangePasswordCallResult extends BaseResponseData {
    public int code;
    public String msg;

    @Override
    public void fill(String result) throws Exception {

        try {
            JSONObject json = new JSONObject(result);
            code = json.optInt("code");
            msg = json.optString("msg");
        } catch (Exception e) {
            code = -1;
            msg = "返回解析出错";
        }
    }

    @Override
    public boolean hasMore() {
        return false;
    }
}
