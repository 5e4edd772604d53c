/*
 * Mutable description of one dex inside a plugin: name, file path, a probe class name, a
 * new-instance flag, priority, interface names and the IGPApi bound to it. An instance also acts
 * as a Comparator, so a list of these can be sorted by priority, highest first. toString prints
 * name and priority for logs.
 */
package com.veltevio.sdkf.core;

import com.veltevio.sdk.access.IGPApi;

import java.util.Comparator;
import java.util.HashSet;

/**
 * 插件配置中的一个dex; 作为Comparator时priority大的排在前面
 */
public class DexInfo implements Comparator<DexInfo> {
    private String mName;
    private String mPath;
    private String mDummyClass;
    private boolean mNewInstance;
    /**
     * Only read by compare and toString; there is no getter.
     */
    private int mPriority;
    private HashSet<String> mInterfaces;
    private IGPApi mApi;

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

    public String getDummyClass() {
        return mDummyClass;
    }

    public void setDummyClass(String dummyClass) {
        mDummyClass = dummyClass;
    }

    public boolean isNewInstance() {
        return mNewInstance;
    }

    public void setNewInstance(boolean newInstance) {
        mNewInstance = newInstance;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public HashSet<String> getInterfaces() {
        return mInterfaces;
    }

    public void setInterfaces(HashSet<String> interfaces) {
        mInterfaces = interfaces;
    }

    public IGPApi getApi() {
        return mApi;
    }

    public void setApi(IGPApi api) {
        mApi = api;
    }

    @Override
    public int compare(DexInfo lhs, DexInfo rhs) {
        // Arguments are swapped to sort in descending order: for priorities 5 and 2, compare(a5,
        // b2) is Integer.compare(2, 5) = -1, so the priority-5 dex comes first; Integer.compare
        // avoids the overflow a subtraction could hit.
        return Integer.compare(rhs.mPriority, lhs.mPriority);
    }

    @Override
    public String toString() {
        // For example a dex named core with priority 3 prints as core(3).
        return mName + "(" + mPriority + ")";
    }
}
