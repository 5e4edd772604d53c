/*
 * Process-wide singleton that stores the plugin package file; it offers only a setter.
 */
package com.veltevio.sdkf.loader;

import java.io.File;

/**
 * 持有当前加载的插件包
 */
public class PluginApkHolder {
    private static final PluginApkHolder sInstance = new PluginApkHolder();
    private File mApkFile;

    public static PluginApkHolder getInstance() {
        return sInstance;
    }

    public void setApkFile(File apkFile) {
        mApkFile = apkFile;
    }
}
