/*
 * Adds PluginPaths.LIB_DIR to the host class loader's native library search by reflecting on its
 * pathList, and records the link in LinkRecorder.
 */
package com.veltevio.sdkf.framework;

import android.content.Context;

import com.veltevio.sdkf.config.PluginPaths;
import com.veltevio.sdkf.core.PluginInfo;
import com.veltevio.sdkf.loader.DexInjector;
import com.veltevio.sdkf.record.LinkRecorder;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import dalvik.system.BaseDexClassLoader;

/**
 * 把插件的so目录加到宿主ClassLoader的so搜索路径最前面: 注入的类由宿主ClassLoader定义, 也由它找so
 */
public class NativeLibLinker {

    public static void link(Context context, String apkPath, PluginInfo pInfo) throws Exception {
        // pathList is the DexPathList held by BaseDexClassLoader; its fields are then looked up on
        // its runtime class.
        Object pathList = DexInjector.readField(context.getClassLoader(), BaseDexClassLoader.class, "pathList");
        Class<?> cls = pathList.getClass();
        // The loader's own list is changed in place.
        List<File> dirs = (List<File>) DexInjector.readField(pathList, cls, "nativeLibraryDirectories");
        File lib = new File(PluginPaths.LIB_DIR);
        // The contains check stops repeat calls from adding the directory twice; File.equals
        // compares paths.
        if (!dirs.contains(lib)) {
            dirs.add(0, lib);
            // The loader searches nativeLibraryPathElements rather than the directory list, so the
            // elements are rebuilt from the app directories followed by the system ones.
            List<File> all = new ArrayList<File>(dirs);
            all.addAll((List<File>) DexInjector.readField(pathList, cls, "systemNativeLibraryDirectories"));
            // makePathElements(List) is static, hence the null receiver on invoke; a platform
            // without this signature throws NoSuchMethodException to the caller.
            Method make = cls.getDeclaredMethod("makePathElements", List.class);
            make.setAccessible(true);
            DexInjector.writeField(pathList, cls, "nativeLibraryPathElements", make.invoke(null, all));
        }
        // Recorded even when the directory was already linked, so a later LinkRecorder.save writes
        // it either way.
        LinkRecorder.record(pInfo.getName(), PluginPaths.LIB_DIR);
    }
}
