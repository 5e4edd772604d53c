/*
 * Merges a dex into the class loader that loaded DexInjector by appending the dexElements of a
 * temporary DexClassLoader to the host's, after which the host resolves the new classes itself.
 * Host elements stay first, so a class present in both is taken from the host. readField and
 * writeField are the reflection helpers for private framework fields, used here and by
 * NativeLibLinker.
 */
package com.veltevio.sdkf.loader;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.DexClassLoader;

/**
 * 把dex的Element接到宿主ClassLoader的dexElements后面, 之后宿主能直接加载dex中的类
 */
public class DexInjector {

    /**
     * @return dummyClass是否已能从宿主ClassLoader加载
     */
    public static boolean inject(String dexPath, String odexDir, String libDir, String dummyClass) throws Exception {
        // The host is this class's own loader, which must be a BaseDexClassLoader for the pathList
        // lookup below to work.
        ClassLoader host = DexInjector.class.getClassLoader();
        try {
            host.loadClass(dummyClass);
            // 已注入过(或宿主本身带有), 再接一次会重复
            return true;
        } catch (ClassNotFoundException e) {
            // 未注入, 继续
        }
        // This loader parses and optimises the dex into odexDir; only its elements are used
        // afterwards and the loader itself is not kept.
        DexClassLoader loader = new DexClassLoader(dexPath, odexDir, libDir, host);
        Object hostPathList = readField(host, BaseDexClassLoader.class, "pathList");
        Object pluginPathList = readField(loader, BaseDexClassLoader.class, "pathList");
        // Read through the runtime class of pathList because getDeclaredField sees only fields
        // declared on the exact class given.
        Object hostElements = readField(hostPathList, hostPathList.getClass(), "dexElements");
        Object pluginElements = readField(pluginPathList, pluginPathList.getClass(), "dexElements");
        int hostCount = Array.getLength(hostElements);
        int pluginCount = Array.getLength(pluginElements);
        // Arrays cannot grow, so a new one of the element type is built: 2 host and 1 plugin
        // element give a 3-element array with the plugin element at index 2.
        Object elements = Array.newInstance(hostElements.getClass().getComponentType(), hostCount + pluginCount);
        System.arraycopy(hostElements, 0, elements, 0, hostCount);
        System.arraycopy(pluginElements, 0, elements, hostCount, pluginCount);
        writeField(hostPathList, hostPathList.getClass(), "dexElements", elements);
        // Probes again after merging: if the dex lacks the class this throws
        // ClassNotFoundException with the elements already merged, so the method never returns
        // false and failure shows only as an exception.
        host.loadClass(dummyClass);
        return true;
    }

    public static Object readField(Object obj, Class<?> cls, String name) throws Exception {
        // Only fields declared on cls itself are found, not inherited ones, which is why callers
        // pass the declaring class such as BaseDexClassLoader.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(obj);
    }

    public static void writeField(Object obj, Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(obj, value);
    }
}
