/*
 * Chooses the IGPApi the game talks to: the plugin's implementation when the plugin manager has
 * one, otherwise the GPApiWrapper singleton. loadPlugin initializes the manager on each call.
 * While no plugin is loaded, it copies the bundled gp_sdk_plugin.apk from assets into the files
 * directory and loads it. Once a plugin is loaded, later calls skip the copy.
 */
package com.veltevio.sdk.access;

import android.app.Application;

import com.veltevio.sdk.bridge.GPApiWrapper;
import com.veltevio.sdk.util.ApplicationUtils;
import com.veltevio.sdkf.plugin.PluginManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GPApiFactory {

    /**
     * 插件中有实现IGPApi的dex时用插件的, 否则用GPApiWrapper
     */
    public static IGPApi getGPApi() {
        PluginManager manager = loadPlugin();
        // The plugin is looked up by the interface's fully qualified class name.
        if (manager.hasPlugin(IGPApi.class.getName())) {
            return manager.getPluginApi(IGPApi.class.getName());
        }
        return GPApiWrapper.getInstance();
    }

    /**
     * 首次调用时初始化PluginManager, 把assets中的gp_sdk_plugin.apk拷到files目录后加载
     */
    private static synchronized PluginManager loadPlugin() {
        // synchronized stops two first callers from writing the same file at once.
        Application app = ApplicationUtils.getApplication();
        PluginManager.init(app);
        PluginManager manager = PluginManager.getInstance();
        // The copy repeats on every call until getPluginInfo is no longer null.
        if (manager.getPluginInfo() == null) {
            File apk = new File(app.getFilesDir(), "gp_sdk_plugin.apk");
            // Deleting first means a part-written file from an earlier attempt is not loaded.
            apk.delete();
            try {
                InputStream in = app.getAssets().open("gp_sdk_plugin.apk");
                OutputStream out = new FileOutputStream(apk);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } catch (IOException e) {
                // 没有插件, loadPlugin中会提示
            }
            // Runs even if the copy failed. A RuntimeException here is printed, and the manager is
            // still returned.
            try {
                manager.loadPlugin(apk);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return manager;
    }
}
