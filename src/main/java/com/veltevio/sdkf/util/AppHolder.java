/*
 * Gives the sdkf packages the Application held by ApplicationUtils.
 */
package com.veltevio.sdkf.util;

import android.app.Application;

import com.veltevio.sdk.util.ApplicationUtils;

public class AppHolder {

    public static Application getApplication() {
        return ApplicationUtils.getApplication();
    }
}
