package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

import payment.Notification;

/**
 * Stand-in for the old WeChat SDK's factory. There is no WeChat app here: the handle reports
 * support level 0 (so the app reports "WeChat missing"), and registerApp and sendReq fail, unless
 * a test has called setPaid(true). Then WeChat is installed (support level 0x22000001, the first
 * with payment) and sendReq pays the request: WeChat's server notifies the notify_url of the order's
 * package (PayReq.packageValue "Sign=" + package: out_trade_no=..&total_fee=..&notify_url=..).
 */
public class WXAPIFactory {

    private static boolean paid;

    /** For tests only: whether WeChat is installed and pays. */
    public static void setPaid(boolean paid) {
        WXAPIFactory.paid = paid;
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            public boolean registerApp(String appId) {
                return paid;
            }

            public boolean sendReq(PayReq req) {
                String order = req.packageValue.substring("Sign=".length());
                return paid && Notification.send(Notification.field(order, "notify_url"), "out_trade_no=" + Notification.field(order, "out_trade_no")
                        + "&total_fee=" + Notification.field(order, "total_fee") + "&trade_state=0");
            }

            public int getWXAppSupportAPI() {
                return paid ? 0x22000001 : 0;
            }
        };
    }
}
