/*
 * Launches another installed app by package name from any context.
 */
package com.lanrato.h5gamessdk.utils.util;

import android.content.Context;
import android.content.Intent;

public class SDKUtil {

    /**
     * 按包名打开应用，没有安装时只记录日志
     */
    public static void openApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Logger.w("app not installed: " + packageName);
            return;
        }
        // Needed when context is not an activity; startActivity from such a context throws without
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
