/*
 * Stands in for the framework's Instrumentation so that lifecycle dispatch can be observed. Each
 * callActivityOn* override first runs the real step on mBase, or the inherited behavior when no
 * base is set. It then notifies every registered callback, in registration order, with the same
 * arguments. Callbacks therefore see each event only after the activity has handled it, and an
 * exception thrown by the base step skips the callbacks for that event.
 */
package com.veltevio.sdk.dynamic.delegate;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * 替换 ActivityThread 的 Instrumentation: 生命周期调用转给 mBase, 再通知回调
 * mBase 必须是本类第一个也是唯一一个 Instrumentation 类型的字段, InstrumentationManager 按类型找它
 */
public class DelegateInstrumentation extends Instrumentation {

    /**
     * Mirrors the activity lifecycle steps and adds restart, activity-result and new-intent
     * events.
     */
    public interface ActivityLifecycleCallbacks {
        void onActivityCreated(Activity activity, Bundle savedInstanceState);

        void onActivityStarted(Activity activity);

        void onActivityRestarted(Activity activity);

        void onActivityResumed(Activity activity);

        void onActivityPaused(Activity activity);

        void onActivityStopped(Activity activity);

        void onActivityDestroyed(Activity activity);

        void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

        void onNewIntent(Activity activity, Intent intent);
    }

    /**
     * Null until setBase is called; while null, every override falls back to the inherited
     * implementation.
     */
    private Instrumentation mBase;
    private static DelegateInstrumentation sInstance;
    /**
     * Duplicates are kept, so a callback added twice fires twice per event. Iteration happens on
     * the dispatching thread without locking.
     */
    private final List<ActivityLifecycleCallbacks> mCallbacks = new ArrayList<>();

    public static synchronized DelegateInstrumentation getInstance() {
        if (sInstance == null) {
            sInstance = new DelegateInstrumentation();
        }
        return sInstance;
    }

    /**
     * Pass the previously installed Instrumentation. Passing this object itself would make every
     * override call itself without end.
     */
    public void setBase(Instrumentation base) {
        mBase = base;
    }

    public void addActivityLifeCycleCallbacks(ActivityLifecycleCallbacks callback) {
        mCallbacks.add(callback);
    }

    /**
     * 结束由 base 完成, 本对象没有 basicInit
     */
    @Override
    public void finish(int resultCode, Bundle results) {
        if (mBase != null) {
            mBase.finish(resultCode, results);
        } else {
            super.finish(resultCode, results);
        }
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle) {
        // The base call comes first, so callbacks see the activity after its own onCreate has run;
        // every override below keeps the same order.
        if (mBase != null) {
            mBase.callActivityOnCreate(activity, icicle);
        } else {
            super.callActivityOnCreate(activity, icicle);
        }
        // Callbacks get the same saved-state bundle, which is null on a fresh start.
        for (ActivityLifecycleCallbacks callback : mCallbacks) {
            callback.onActivityCreated(activity, icicle);
        }
    }

    @Override
    public void callActivityOnStart(Activity activity) {
        if (mBase != null) {
            mBase.callActivityOnStart(activity);
        } else {
            super.callActivityOnStart(activity);
        }
        for (ActivityLifecycleCallbacks callback : mCallbacks) {
            callback.onActivityStarted(activity);
        }
    }

    @Override
    public void callActivityOnRestart(Activity activity) {
        if (mBase != null) {
            mBase.callActivityOnRestart(activity);
        } else {
            super.callActivityOnRestart(activity);
        }
        for (ActivityLifecycleCallbacks callback : mCallbacks) {
            callback.onActivityRestarted(activity);
        }
    }

    @Override
    public void callActivityOnResume(Activity activity) {
        if (mBase != null) {
            mBase.callActivityOnResume(activity);
        } else {
            super.callActivityOnResume(activity);
        }
        for (ActivityLifecycleCallbacks callback : mCallbacks) {
            callback.onActivityResumed(activity);
        }
    }

    @Override
    public void callActivityOnPause(Activity activity) {
        if (mBase != null) {
            mBase.callActivityOnPause(activity);
        } else {
            super.callActivityOnPause(activity);
        }
        for (ActivityLifecycleCallbacks callback : mCallbacks) {
            callback.onActivityPaused(activity);
        }
    }

    @Override
    public void callActivityOnStop(Activity activity) {
        if (mBase != null) {
            mBase.callActivityOnStop(activity);
        } else {
            super.callActivityOnStop(activity);
        }
        for (ActivityLifecycleCallbacks callback : mCallbacks) {
            callback.onActivityStopped(activity);
        }
    }

    @Override
    public void callActivityOnDestroy(Activity activity) {
        if (mBase != null) {
            mBase.callActivityOnDestroy(activity);
        } else {
            super.callActivityOnDestroy(activity);
        }
        for (ActivityLifecycleCallbacks callback : mCallbacks) {
            callback.onActivityDestroyed(activity);
        }
    }

    @Override
    public void callActivityOnNewIntent(Activity activity, Intent intent) {
        // New intents are forwarded too and reported through onNewIntent rather than through a
        // lifecycle method.
        if (mBase != null) {
            mBase.callActivityOnNewIntent(activity, intent);
        } else {
            super.callActivityOnNewIntent(activity, intent);
        }
        for (ActivityLifecycleCallbacks callback : mCallbacks) {
            callback.onNewIntent(activity, intent);
        }
    }
}
