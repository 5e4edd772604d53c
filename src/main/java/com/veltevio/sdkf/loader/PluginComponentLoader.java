/*
 * Parses the plugin package file for its declared activities and services and logs each class
 * name; nothing is registered or started.
 */
package com.veltevio.sdkf.loader;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.veltevio.sdkf.core.PluginContext;
import com.veltevio.sdkf.framework.FrameworkLog;

import java.io.File;

/**
 * 读出插件包声明的Activity和Service; 宿主没有代理组件, 只记录日志
 */
public class PluginComponentLoader {

    public static void load(PluginContext context, File apk) {
        // getPackageArchiveInfo reads the manifest of a package file that need not be installed;
        // the two flags make it fill the activities and services arrays.
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(),
                PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);
        // Null means the file could not be parsed as a package, reported as an
        // IllegalArgumentException naming the file.
        if (info == null) {
            throw new IllegalArgumentException("not a package: " + apk);
        }
        // Each array is null rather than empty when the package declares none of that kind.
        if (info.activities != null) {
            for (ActivityInfo activity : info.activities) {
                FrameworkLog.log("plugin activity: " + activity.name);
            }
        }
        if (info.services != null) {
            for (ServiceInfo service : info.services) {
                FrameworkLog.log("plugin service: " + service.name);
            }
        }
    }
}
