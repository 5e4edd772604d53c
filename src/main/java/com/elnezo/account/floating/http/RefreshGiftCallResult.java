/*
 * Parses a gift-code reply: code, msg and the sent and total counts are always read, and the gift
 * code only for body codes 0 and 4.
 */
package com.elnezo.account.floating.http;

import android.util.Log;

import com.elnezo.account.model.AccountBaseCallResult;

import org.json.JSONObject;

public class RefreshGiftCallResult extends AccountBaseCallResult {

    public String  giftCode;
    public int giftSend;
    public int giftTotal;

    @Override
    public void fill(String result) throws Exception {
        Log.i("json", result);
        try {
            JSONObject json = new JSONObject(result);
            code = json.optInt("code");
            msg = json.optString("msg");
            giftSend = json.optInt("giftSend");
            giftTotal = json.optInt("giftTotal");
            // For any other code giftCode stays null, not an empty string. Invalid JSON sets code
            // -1 and also leaves giftCode null.
            if(code == 0 || code == 4)
            {
				giftCode = json.optString("gift");
			}

        } catch (Exception e) {
            code = -1;
            msg = "返回解析出错";
        }
    }
}
