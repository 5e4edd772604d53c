/*
 * Singleton that rebuilds the plugin's Resources over its existing AssetManager with the host's
 * current display metrics and configuration, and stores them in the PluginInfo.
 */
package com.veltevio.sdkf.resource;

import android.content.res.Resources;

import com.veltevio.sdkf.core.PluginInfo;
import com.veltevio.sdkf.plugin.PluginManager;

/**
 * 按宿主当前的显示参数和配置重建插件的Resources
 */
public class ResourceRefresher {
    private static final ResourceRefresher sInstance = new ResourceRefresher();

    public static ResourceRefresher getInstance() {
        return sInstance;
    }

    public void refresh() {
        PluginInfo pInfo = PluginManager.getInstance().getPluginInfo();
        // getBaseContext is the host context wrapped by PluginContext, so these are the host's
        // metrics and configuration rather than the plugin's older Resources.
        Resources res = PluginManager.getInstance().getPluginContext().getBaseContext().getResources();
        // PluginContext reads PluginInfo on each call, so the new object is used without
        // recreating the context; the asset manager must already be set.
        pInfo.setResources(new Resources(pInfo.getAssetManager(), res.getDisplayMetrics(), res.getConfiguration()));
    }
}
