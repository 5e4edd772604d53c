package com.zaltedex.smc.sdk.pay;

import android.app.Activity;

import com.zaltedex.smc.sdk.callback.IDispatcherCallback;
import com.zaltedex.smc.sdk.common.enums.Stage;

import org.json.JSONObject;

import payment.Notification;

/**
 * Stand-in for the SMC payment client. The real one pays in the SMC app; here the payment answers
 * unpaid (code 6001, cancelled) unless a test has called setPaid(true) (code 0), on the UI thread.
 * A paid order (payInfo merchantOrderNo, amount, notifyUrl) is first notified to its notifyUrl,
 * as SMC's server does.
 */
public class SMCPaymentClient {

    private static boolean paid;

    /** For tests only: whether the next payments succeed. */
    public static void setPaid(boolean paid) {
        SMCPaymentClient.paid = paid;
    }

    public static void performPay(final Activity activity, final IDispatcherCallback callback, final JSONObject payInfo, Stage stage) {
        new Thread(new Runnable() {
            public void run() {
                boolean done = paid && Notification.send(payInfo.optString("notifyUrl"), "merchantOrderNo=" + payInfo.optString("merchantOrderNo")
                        + "&amount=" + payInfo.optString("amount") + "&status=01");
                final String result = done ? "{\"code\":\"0\",\"msg\":\"支付成功\"}" : "{\"code\":\"6001\",\"msg\":\"用户取消支付\"}";
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        callback.onFinished(result);
                    }
                });
            }
        }).start();
    }
}
