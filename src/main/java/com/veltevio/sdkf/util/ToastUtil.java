/*
 * Forwards to ToastUtils.show, so it too may be called from any thread.
 */
package com.veltevio.sdkf.util;

import com.veltevio.sdk.util.ToastUtils;

public class ToastUtil {

    public static void show(String msg) {
        ToastUtils.show(msg);
    }
}
