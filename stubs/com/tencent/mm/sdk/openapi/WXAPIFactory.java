package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

/**
 * Stand-in for the old WeChat SDK's factory. There is no WeChat app here: the handle reports
 * support level 0 (so the app reports "WeChat missing"), and registerApp and sendReq fail.
 */
public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            public boolean registerApp(String appId) {
                return false;
            }

            public boolean sendReq(PayReq req) {
                return false;
            }

            public int getWXAppSupportAPI() {
                return 0;
            }
        };
    }
}
