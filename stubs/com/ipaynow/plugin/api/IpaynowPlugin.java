package com.ipaynow.plugin.api;

import android.os.Handler;
import android.os.Looper;

import com.ipaynow.plugin.manager.route.dto.ResponseParams;
import com.ipaynow.plugin.manager.route.impl.ReceivePayResult;

import payment.Notification;

/**
 * Stand-in for the ipaynow payment plugin. pay(...) answers the registered receiver on the main
 * thread: unpaid (respCode "02", cancelled) unless a test has called setPaid(true) ("00"); a paid
 * order (pay string mhtOrderNo=..&mhtOrderAmt=..&notifyUrl=..) is first notified to its notifyUrl,
 * as ipaynow's server does.
 */
public class IpaynowPlugin {

    private static final IpaynowPlugin INSTANCE = new IpaynowPlugin();
    private static boolean paid;

    private ReceivePayResult receiver;

    public static IpaynowPlugin getInstance() {
        return INSTANCE;
    }

    /** For tests only: whether the next payments succeed. */
    public static void setPaid(boolean paid) {
        IpaynowPlugin.paid = paid;
    }

    public IpaynowPlugin init(android.content.Context context) {
        return this;
    }

    /** The plugin's own loading view; the stand-in shows none. */
    public Object getDefaultLoading() {
        return null;
    }

    public IpaynowPlugin setCustomLoading(Object loading) {
        return this;
    }

    public IpaynowPlugin setCallResultReceiver(ReceivePayResult receiver) {
        this.receiver = receiver;
        return this;
    }

    public void pay(final String payData) {
        final ReceivePayResult target = receiver;
        new Thread(new Runnable() {
            public void run() {
                final ResponseParams params = new ResponseParams();
                boolean done = paid && Notification.send(Notification.field(payData, "notifyUrl"), "mhtOrderNo="
                        + Notification.field(payData, "mhtOrderNo") + "&mhtOrderAmt=" + Notification.field(payData, "mhtOrderAmt") + "&transStatus=A001");
                params.respCode = done ? "00" : "02";
                params.errorCode = "";
                params.respMsg = done ? "" : "用户取消支付";
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (target != null) {
                            target.onIpaynowTransResult(params);
                        }
                    }
                });
            }
        }).start();
    }
}
