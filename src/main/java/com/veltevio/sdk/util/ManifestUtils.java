/*
 * Reads the app's manifest meta-data bundle through the package manager.
 */
package com.veltevio.sdk.util;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ManifestUtils {

    /**
     * application下的meta-data, 读不到时为null
     */
    public static Bundle getManifestMetaData() {
        try {
            Application application = ApplicationUtils.getApplication();
            return application.getPackageManager().getApplicationInfo(application.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
