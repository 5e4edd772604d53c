/*
 * Finds the activity currently in the foreground. Each call checks whether the process Application
 * has changed. If it has, the call registers lifecycle callbacks that record the last resumed
 * activity and clear it when that activity pauses. When the recorded activity is absent or
 * finishing, the lookup falls back to the framework's activity records, read by reflection. The
 * tracked activity is read and written only under the class lock, so the main-thread callbacks and
 * callers on other threads see one consistent value.
 */
package com.veltevio.sdk.bridge;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.veltevio.sdk.util.ApplicationUtils;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * 当前Activity: 第一次调用时开始跟踪最后resume的Activity; 没有时从 ActivityThread 记录的 Activity 里取,
 * 所以 sdk 启动前已经打开的也能取到
 */
public class ActivityLifeCycleHelper {
    /**
     * The Application whose callbacks are registered; comparing against it keeps registration to
     * once per Application instance.
     */
    private static Application sApplication;
    /**
     * Last resumed activity, or null after it pauses.
     */
    private static Activity sResumedActivity;

    public static synchronized Activity getCurrentActivity() {
        Application application = ApplicationUtils.getApplication();
        // A null Application skips registration and goes straight to the fallback lookup. A new
        // instance resets the tracked activity, which belonged to the old one.
        if (application != null && application != sApplication) {
            sApplication = application;
            sResumedActivity = null;
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityResumed(Activity activity) {
                    synchronized (ActivityLifeCycleHelper.class) {
                        sResumedActivity = activity;
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    synchronized (ActivityLifeCycleHelper.class) {
                        // Clears only when the paused activity is the tracked one, so a pause of
                        // any other activity leaves the tracked value in place.
                        if (sResumedActivity == activity) {
                            sResumedActivity = null;
                        }
                    }
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });
        }
        // A finishing activity is not returned even if it was the last one resumed; the reflective
        // lookup is tried instead.
        if (sResumedActivity != null && !sResumedActivity.isFinishing()) {
            return sResumedActivity;
        }
        // Right after the first registration no resume has been seen yet, so this fallback is what
        // finds activities opened before tracking began.
        return findInActivityThread();
    }

    /**
     * @return 没有暂停的 Activity; 都暂停时为其中一个没有结束的; 没有时为null
     */
    private static Activity findInActivityThread() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            // mActivities maps tokens to activity records, and each record's activity and paused
            // fields are read reflectively. Any mismatch in these hidden fields ends in the catch
            // block with null.
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Activity current = null;
            for (Object record : ((Map<?, ?>) activitiesField.get(activityThread)).values()) {
                Field activityField = record.getClass().getDeclaredField("activity");
                activityField.setAccessible(true);
                Activity activity = (Activity) activityField.get(record);
                Field pausedField = record.getClass().getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (activity == null || activity.isFinishing()) {
                    continue;
                }
                // An unpaused activity returns at once; otherwise the last paused one in map order
                // is kept. Example: records A(paused), B(paused) give B; A(paused), B(running)
                // return B immediately.
                if (!pausedField.getBoolean(record)) {
                    return activity;
                }
                current = activity;
            }
            return current;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
