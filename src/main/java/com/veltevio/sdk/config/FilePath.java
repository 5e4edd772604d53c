/*
 * Creates the SDK's gpsdk folder in internal storage; repeated calls leave an existing folder as
 * it is.
 */
package com.veltevio.sdk.config;

import android.app.Application;

import java.io.File;

/**
 * sdk的文件目录
 */
public class FilePath {

    public static void init(Application application) {
        new File(application.getFilesDir(), "gpsdk").mkdirs();
    }
}
