package com.veltevio.sdkf.loader;

import android.app.Application;
import android.os.Build;

import com.veltevio.sdkf.util.ZipUtil;

import java.io.File;

/**
 * 从插件包解压本机ABI的so(lib/<abi>/)到libDir, 取第一个有so的ABI
 */
public class NativeLibExtractor {
    /**
     * Process-wide single instance returned by getInstance.
     */
    private static final NativeLibExtractor sInstance = new NativeLibExtractor();

    public static NativeLibExtractor getInstance() {
        return sInstance;
    }

    public void extract(Application app, String apkPath, String libDir) {
        // Build.SUPPORTED_ABIS lists ABIs in the device's order of preference, so when the package
        // carries both arm64-v8a and armeabi-v7a the first listed wins.
        for (String abi : Build.SUPPORTED_ABIS) {
            // The lib/<abi>/ prefix is stripped, so lib/arm64-v8a/libx.so lands as libDir/libx.so;
            // if no ABI yields a file, nothing is extracted and no error is raised.
            if (ZipUtil.extract(new File(apkPath), libDir + File.separator, "lib/" + abi + "/", true).success) {
                return;
            }
        }
    }
}
