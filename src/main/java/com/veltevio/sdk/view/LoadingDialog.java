/*
 * Each show call creates a new ProgressDialog on the current activity; this class keeps no
 * reference to it.
 */
package com.veltevio.sdk.view;

import android.app.ProgressDialog;

import com.veltevio.sdk.bridge.ActivityLifeCycleHelper;

/**
 * 当前Activity上的加载框, 不能取消
 */
public class LoadingDialog {

    public void show(String msg) {
        ProgressDialog dialog = new ProgressDialog(ActivityLifeCycleHelper.getCurrentActivity());
        dialog.setMessage(msg);
        dialog.setCancelable(false);
        dialog.show();
    }
}
