package com.alipay.sdk.app;

import android.app.Activity;

import payment.Notification;

/**
 * Stand-in for the Alipay SDK's PayTask: pay(orderInfo) blocks like the real one and answers in
 * Alipay's form resultStatus={..};memo={..};result={..}. It answers unpaid (6001, cancelled)
 * unless a test has called setPaid(true); a paid order is first notified to the order's
 * notify_url (out_trade_no, total_fee, trade_status), as Alipay's server does.
 */
public class PayTask {

    private static boolean paid;

    public PayTask(Activity activity) {
    }

    /** For tests only: whether the next payments succeed. */
    public static void setPaid(boolean paid) {
        PayTask.paid = paid;
    }

    public String pay(String orderInfo) {
        if (paid && Notification.send(Notification.field(orderInfo, "notify_url"), "out_trade_no=" + Notification.field(orderInfo, "out_trade_no")
                + "&total_fee=" + Notification.field(orderInfo, "total_fee") + "&trade_status=TRADE_SUCCESS")) {
            return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
        }
        return "resultStatus={6001};memo={用户中途取消};result={}";
    }
}
