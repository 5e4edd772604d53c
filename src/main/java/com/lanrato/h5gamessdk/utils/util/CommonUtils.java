/*
 * Shows a short toast from any thread.
 */
package com.lanrato.h5gamessdk.utils.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class CommonUtils {

    /**
     * 显示toast，不在主线程时（如js调用的线程）转到主线程显示
     */
    public static void showToast(final Context context, final String msg) {
        // Compares loopers to tell whether the caller is on the main thread. If it is not, the
        // toast is posted there and shows after this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
