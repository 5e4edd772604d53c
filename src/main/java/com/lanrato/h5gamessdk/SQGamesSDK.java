/*
 * Opens a web page in WebViewActivity and keeps the launching activity in a process-wide
 * singleton, so the web screens can reach it through getContext. getContext returns null until
 * sqLoadUrl has run once, and each later call replaces the stored activity.
 */
package com.lanrato.h5gamessdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanrato.h5gamessdk.activity.WebViewActivity;

/**
 * H5 SDK 入口：打开网页界面
 */
public class SQGamesSDK {

    private static SQGamesSDK instance;

    /** 打开网页界面的游戏Activity，网页新开页面时也由它打开 */
    private Context mContext;

    private SQGamesSDK() {
    }

    public static synchronized SQGamesSDK getInstance() {
        if (instance == null) {
            instance = new SQGamesSDK();
        }
        return instance;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * 打开网页界面
     *
     * @param activity 打开网页的Activity
     * @param url 网页地址
     * @param title 标题
     * @param bundle 其它参数（pagestyle、isForce），可为null
     */
    public void sqLoadUrl(Activity activity, String url, String title, Bundle bundle) {
        // Stored before the start, so getContext already returns this activity when the web screen
        // comes up.
        mContext = activity;
        Intent intent = new Intent(activity, WebViewActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // url and title are put after the bundle's extras, so they override any entries with the
        // same keys.
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }
}
