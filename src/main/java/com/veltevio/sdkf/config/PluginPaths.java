/*
 * Static directory paths shared by the plugin loaders, null until SdkEnvironment.init assigns
 * them.
 */
package com.veltevio.sdkf.config;

import java.io.File;

/**
 * 插件的目录, 由SdkEnvironment.init设置
 */
public class PluginPaths {
    public static String CONFIG_DIR;
    public static String DEX_DIR;
    public static String ODEX_DIR;
    public static String LIB_DIR;

    public static void ensureDir(String path) {
        // mkdirs also creates missing parents; its boolean result is ignored, so an existing
        // directory is not an error.
        new File(path).mkdirs();
    }
}
