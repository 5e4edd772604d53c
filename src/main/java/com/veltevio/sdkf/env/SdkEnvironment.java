/*
 * Assigns the four PluginPaths directories under the app-private gp_plugin directory; this must
 * run before any code reads PluginPaths.
 */
package com.veltevio.sdkf.env;

import android.content.Context;

import com.veltevio.sdkf.config.PluginPaths;

import java.io.File;

public class SdkEnvironment {

    /**
     * 插件目录放在应用私有目录gp_plugin下
     */
    public static void init(Context context) {
        // getDir creates gp_plugin if it is missing; the subdirectories below are only path
        // strings and are not created here.
        String root = context.getDir("gp_plugin", Context.MODE_PRIVATE).getAbsolutePath();
        PluginPaths.CONFIG_DIR = root + File.separator + "config";
        PluginPaths.DEX_DIR = root + File.separator + "dex";
        PluginPaths.ODEX_DIR = root + File.separator + "odex";
        PluginPaths.LIB_DIR = root + File.separator + "lib";
    }
}
