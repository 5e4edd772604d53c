package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unionpay.UPPayAssistEx;

import payment.Notification;

/**
 * Stand-in for the UnionPay payment plugin's screen (opened by UPPayAssistEx.startPay for the
 * transaction number "tn"). It pays only after a test's UPPayAssistEx.setPaid(true): UnionPay's
 * server then notifies the merchant's back URL (the pay server that issued the tn) and the
 * plugin answers pay_result "success"; otherwise "cancel".
 */
public class PayActivity extends Activity {

    /** The merchant's back URL the pay server registers with its transaction numbers. */
    static final String BACK_URL = "https://pay.example/pay/notify";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String tn = getIntent().getStringExtra("tn");
        new Thread(new Runnable() {
            public void run() {
                final boolean paid = UPPayAssistEx.isPaid() && Notification.send(BACK_URL, "tn=" + tn + "&respCode=00");
                runOnUiThread(new Runnable() {
                    public void run() {
                        setResult(RESULT_OK, new Intent().putExtra("pay_result", paid ? "success" : "cancel"));
                        finish();
                    }
                });
            }
        }).start();
    }
}
