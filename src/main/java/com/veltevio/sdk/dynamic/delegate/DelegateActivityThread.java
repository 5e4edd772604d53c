/*
 * Gets and replaces the ActivityThread's Instrumentation. Every call looks up the class, its
 * static accessor and the private field again. A single shared instance is handed out, though it
 * holds no state.
 */
package com.veltevio.sdk.dynamic.delegate;

import android.app.Instrumentation;

import java.lang.reflect.Field;

/**
 * 反射访问 ActivityThread.currentActivityThread().mInstrumentation, 反射失败时只打印
 */
public class DelegateActivityThread {
    private static DelegateActivityThread sSingleton;

    public static synchronized DelegateActivityThread getSingleton() {
        if (sSingleton == null) {
            sSingleton = new DelegateActivityThread();
        }
        return sSingleton;
    }

    /**
     * Nothing is cached, so each get or set repeats the whole reflective lookup.
     */
    private Object currentActivityThread() throws Exception {
        return Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null);
    }

    private Field instrumentationField() throws Exception {
        Field field = Class.forName("android.app.ActivityThread").getDeclaredField("mInstrumentation");
        field.setAccessible(true);
        return field;
    }

    public Instrumentation getInstrumentation() {
        try {
            // Null here can mean either a failed lookup or an unset field; callers cannot tell the
            // two apart.
            return (Instrumentation) instrumentationField().get(currentActivityThread());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setInstrumentation(Instrumentation instrumentation) {
        try {
            instrumentationField().set(currentActivityThread(), instrumentation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
