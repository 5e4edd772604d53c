package com.unionpay;

import android.app.Activity;

/**
 * Stand-in for the UnionPay SDK's entry. The real one opens the UnionPay payment plugin, which
 * answers through onActivityResult (extra pay_result); there is no plugin here, so startPay opens
 * nothing and returns PLUGIN_NOT_FOUND: the payment stays unpaid.
 */
public class UPPayAssistEx {

    public static final int PLUGIN_NOT_FOUND = -1;

    public static int startPay(Activity activity, String spId, String sysProvider, String orderInfo, String mode) {
        return PLUGIN_NOT_FOUND;
    }
}
