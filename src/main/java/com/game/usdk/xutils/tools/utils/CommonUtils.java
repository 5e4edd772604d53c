/*
 * Shows a long toast on the main thread through ToastUtil.
 */
package com.game.usdk.xutils.tools.utils;

import android.content.Context;

public class CommonUtils {

    public static void showToast(Context context, String msg) {
        ToastUtil.toast(context, msg);
    }
}
