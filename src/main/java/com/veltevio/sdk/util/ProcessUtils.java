/*
 * Tells whether the code runs in the app's default process by finding this pid among the running
 * processes.
 */
package com.veltevio.sdk.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

public class ProcessUtils {

    /**
     * 当前进程名等于包名时为主进程
     */
    public static boolean isMainProcess() {
        Application application = ApplicationUtils.getApplication();
        ActivityManager am = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == Process.myPid()) {
                return application.getPackageName().equals(info.processName);
            }
        }
        // Returns false when this pid is not in the list.
        return false;
    }
}
