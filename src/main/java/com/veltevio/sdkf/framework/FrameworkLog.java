/*
 * Writes debug-level messages to the Android log under the PluginFramework tag.
 */
package com.veltevio.sdkf.framework;

import android.util.Log;

public class FrameworkLog {

    public static void log(String msg) {
        Log.d("PluginFramework", msg);
    }
}
