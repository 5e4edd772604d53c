/*
 * Keeps an in-memory map from plugin name to native library directory and writes it to the
 * gp_sdk_plugin preferences only when save is called.
 */
package com.veltevio.sdkf.record;

import android.content.Context;
import android.content.SharedPreferences;

import com.veltevio.sdkf.util.AppHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * 记录插件so目录的链接, save时写入SharedPreferences
 */
public class LinkRecorder {
    /**
     * One entry per plugin name: recording the same name again replaces the directory.
     */
    private static final Map<String, String> sLinks = new HashMap<String, String>();

    public static void record(String pluginName, String libDir) {
        sLinks.put(pluginName, libDir);
    }

    public static void save() {
        SharedPreferences.Editor editor = AppHolder.getApplication().getSharedPreferences("gp_sdk_plugin", Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> link : sLinks.entrySet()) {
            // Keys carry a prefix, so plugin core is stored as link_core, apart from the version
            // and path keys PluginDataLoader writes.
            editor.putString("link_" + link.getKey(), link.getValue());
        }
        // Entries stay in memory after saving, so a later save writes them again.
        editor.apply();
    }
}
