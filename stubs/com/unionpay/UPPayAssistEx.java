package com.unionpay;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the UnionPay SDK's entry. Like the real one it opens the UnionPay payment plugin
 * (here com.unionpay.uppay.PayActivity, declared in the manifest) for a result; the plugin answers
 * through onActivityResult (extra pay_result): "cancel" (unpaid) unless a test has called
 * setPaid(true).
 */
public class UPPayAssistEx {

    public static final int PLUGIN_VALID = 0;
    /** The request code the plugin answers with. */
    public static final int REQUEST_CODE = 10;

    private static boolean paid;

    /** For tests only: whether the next payments succeed. */
    public static void setPaid(boolean paid) {
        UPPayAssistEx.paid = paid;
    }

    public static int startPay(Activity activity, String spId, String sysProvider, String orderInfo, String mode) {
        Intent intent = new Intent(activity, com.unionpay.uppay.PayActivity.class);
        intent.putExtra("tn", orderInfo);
        intent.putExtra("mode", mode);
        activity.startActivityForResult(intent, REQUEST_CODE);
        return PLUGIN_VALID;
    }

    /** Whether the stand-in pays. */
    public static boolean isPaid() {
        return paid;
    }
}
