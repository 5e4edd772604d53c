/*
 * Mutable record of a loaded plugin: name, package path, version, its dex entries in insertion
 * order, and the AssetManager, Resources and Application created for it. PluginContext reads the
 * asset manager and resources from here, ResourceRefresher replaces the resources, and
 * PluginDataLoader reads the version.
 */
package com.veltevio.sdkf.core;

import android.app.Application;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.util.ArrayList;

public class PluginInfo {
    private String mName;
    private String mPath;
    private String mVersion;
    /**
     * Created empty so addDex works before anything else is set; getDexList hands out this same
     * list, so changes made through it change the plugin record.
     */
    private ArrayList<DexInfo> mDexList = new ArrayList<DexInfo>();
    private AssetManager mAssetManager;
    private Resources mResources;
    /**
     * Stored only; there is no getter.
     */
    private Application mApplication;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public void addDex(DexInfo dex) {
        mDexList.add(dex);
    }

    public ArrayList<DexInfo> getDexList() {
        return mDexList;
    }

    public AssetManager getAssetManager() {
        return mAssetManager;
    }

    public void setAssetManager(AssetManager assetManager) {
        mAssetManager = assetManager;
    }

    public Resources getResources() {
        return mResources;
    }

    public void setResources(Resources resources) {
        mResources = resources;
    }

    public void setApplication(Application application) {
        mApplication = application;
    }

    @Override
    public String toString() {
        // The dex list prints through DexInfo.toString, for example dex=[core(3), ui(1)].
        return "PluginInfo{name=" + mName + ", path=" + mPath + ", version=" + mVersion + ", dex=" + mDexList + "}";
    }
}
