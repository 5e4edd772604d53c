/*
 * Saves the current plugin version and the package path to the gp_sdk_plugin preferences, the same
 * file LinkRecorder writes to.
 */
package com.veltevio.sdkf.loader;

import android.content.Context;

import com.veltevio.sdkf.core.PluginContext;
import com.veltevio.sdkf.plugin.PluginManager;

import java.io.File;

/**
 * 记下已加载插件的版本和路径
 */
public class PluginDataLoader {

    public static void load(PluginContext context, File apk) {
        // PluginManager must already hold a PluginInfo; apply writes in the background, and each
        // call overwrites the previous version and path.
        context.getSharedPreferences("gp_sdk_plugin", Context.MODE_PRIVATE).edit()
                .putString("version", PluginManager.getInstance().getPluginInfo().getVersion())
                .putString("path", apk.getAbsolutePath())
                .apply();
    }
}
