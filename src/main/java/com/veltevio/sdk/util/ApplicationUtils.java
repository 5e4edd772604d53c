/*
 * Reads the process Application and the app's own version name and code. The Application comes
 * from the framework's static currentApplication accessor, so no caller has to supply a context.
 */
package com.veltevio.sdk.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

public class ApplicationUtils {

    /**
     * 没有调用方设置Application, 从ActivityThread取当前的Application
     */
    public static Application getApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package gives an empty name rather than null.
            return "";
        }
    }

    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns 0 on failure, so an error cannot be told apart from a real version code of
            // 0.
            return 0;
        }
    }
}
