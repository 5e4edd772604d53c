/*
 * Shows a short toast from any thread by posting it to a handler on the main looper, using the
 * application from ApplicationUtils as context.
 */
package com.veltevio.sdk.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {
    /**
     * Bound to the main looper when the class loads, so every posted toast runs on the UI thread
     * whichever thread called show.
     */
    private static Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * 可在任意线程调用, 在主线程显示
     */
    public static void show(final String msg) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ApplicationUtils.getApplication(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
