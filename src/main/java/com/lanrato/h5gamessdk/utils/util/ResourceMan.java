/*
 * Looks up resource ids by name and type in the app's own package.
 */
package com.lanrato.h5gamessdk.utils.util;

import android.content.Context;

/**
 * 按名字取资源id
 */
public class ResourceMan {

    public static int getLayoutId(Context context, String name) {
        // getIdentifier returns 0 when no resource of that name and type exists.
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    /** 控件id */
    public static int getResourceId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
