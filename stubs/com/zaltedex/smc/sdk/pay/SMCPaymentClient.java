package com.zaltedex.smc.sdk.pay;

import android.app.Activity;

import com.zaltedex.smc.sdk.callback.IDispatcherCallback;
import com.zaltedex.smc.sdk.common.enums.Stage;

import org.json.JSONObject;

/**
 * Stand-in for the SMC payment client. The real one pays in the SMC app; here the payment answers
 * unpaid (code 6001, cancelled) unless a test has called setPaid(true) (code 0), on the UI thread.
 */
public class SMCPaymentClient {

    private static boolean paid;

    /** For tests only: whether the next payments succeed. */
    public static void setPaid(boolean paid) {
        SMCPaymentClient.paid = paid;
    }

    public static void performPay(Activity activity, final IDispatcherCallback callback, JSONObject payInfo, Stage stage) {
        final String result = paid ? "{\"code\":\"0\",\"msg\":\"支付成功\"}" : "{\"code\":\"6001\",\"msg\":\"用户取消支付\"}";
        activity.runOnUiThread(new Runnable() {
            public void run() {
                callback.onFinished(result);
            }
        });
    }
}
