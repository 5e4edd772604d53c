/*
 * Context wrapper for plugin code that answers getResources and getAssets from the plugin's
 * PluginInfo and forwards every other call to the host base context.
 */
package com.veltevio.sdkf.core;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

/**
 * 插件的Context: 资源取自插件包, 其余交给宿主
 */
public class PluginContext extends ContextWrapper {
    /**
     * Read on every call, so resources replaced later in the PluginInfo, as ResourceRefresher
     * does, take effect at once; both getters return null until set.
     */
    private PluginInfo mPluginInfo;

    public PluginContext(Context base, PluginInfo pluginInfo) {
        super(base);
        mPluginInfo = pluginInfo;
    }

    @Override
    public Resources getResources() {
        return mPluginInfo.getResources();
    }

    @Override
    public AssetManager getAssets() {
        return mPluginInfo.getAssetManager();
    }
}
