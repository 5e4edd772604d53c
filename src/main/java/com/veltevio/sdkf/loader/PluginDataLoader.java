package com.veltevio.sdkf.loader;

import com.veltevio.sdkf.core.PluginContext;
import com.veltevio.sdkf.plugin.PluginManager;

import java.io.File;

/**
 * 记下已加载插件的版本和路径
 */
public class PluginDataLoader {

    public static void load(PluginContext context, File apk) {
        context.getSharedPreferences("gp_sdk_plugin", 0).edit()
                .putString("version", PluginManager.getInstance().getPluginInfo().getVersion())
                .putString("path", apk.getAbsolutePath())
                .apply();
    }
}
