/*
 * Builds the SDK's fragments and swaps them into the container view named
 * sq_h5_sdk_fragment_container. One lazily created shared instance serves every caller, and the
 * fragment from createFragment is what showFragment takes.
 */
package com.lanrato.h5gamessdk.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lanrato.h5gamessdk.utils.util.ResourceMan;

/**
 * 登录界面的fragment：创建，并显示在sq_h5_sdk_fragment_container里
 */
public class SDKFragmentManager {

    private static SDKFragmentManager instance;

    private SDKFragmentManager() {
    }

    /**
     * Synchronized so that two threads calling first at the same time cannot each create an
     * instance.
     */
    public static synchronized SDKFragmentManager getInstance() {
        if (instance == null) {
            instance = new SDKFragmentManager();
        }
        return instance;
    }

    /**
     * @param type 1 登录注册选择，3 欢迎
     * @param layoutName fragment的布局名
     */
    public BaseFragment createFragment(FragmentActivity activity, int type, String layoutName) {
        BaseFragment fragment = new BaseFragment();
        Bundle arguments = new Bundle();
        // Only the layout name reaches the fragment, under the key layoutName; neither type nor
        // activity is passed on.
        arguments.putString("layoutName", layoutName);
        fragment.setArguments(arguments);
        return fragment;
    }

    public void showFragment(FragmentActivity activity, BaseFragment fragment) {
        // replace drops whatever fragment the container held. The container id is looked up by
        // name at run time, and commit schedules the change rather than running it at once.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(ResourceMan.getResourceId(activity, "sq_h5_sdk_fragment_container"), fragment)
                .commit();
    }
}
