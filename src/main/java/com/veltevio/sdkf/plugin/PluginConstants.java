/*
 * Constants shared by the plugin framework.
 */
package com.veltevio.sdkf.plugin;

public class PluginConstants {
    /** 插件包中的配置文件 */
    public static final String CONFIG_FILE_NAME = "plugin_config.json";
}
