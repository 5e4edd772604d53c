package com.veltevio.sdk.dynamic.delegate;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.veltevio.sdk.bridge.ActivityLifeCycleHelper;
import com.veltevio.sdk.util.ApplicationUtils;
import com.veltevio.sdk.util.ManifestUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.TreeSet;

public class InstrumentationManager {

    private static boolean sIsHook = true;
    private static final String TAG = "InstrumentationManager";

    /**
     * Must run before the other methods because they all branch on sIsHook. A missing bundle or
     * missing IS_HOOK key leaves hooking on.
     */
    public static void init() {
        Bundle bundle = ManifestUtils.getManifestMetaData();

        if (bundle != null) {
            sIsHook = bundle.getBoolean("IS_HOOK", true);
        }
    }

    public static void hookInstrumentation() {

        if (sIsHook) {

            DelegateActivityThread activityThread = DelegateActivityThread.getSingleton();

            Instrumentation instrumentation = activityThread.getInstrumentation();
            // instanceof makes repeated calls leave the chain unchanged once a
            // DelegateInstrumentation or subclass is installed; the walk below does the same when
            // another wrapper has since been installed above the singleton (setting that wrapper
            // as its base would close the chain into a loop). The replaced object becomes its
            // base, so calls still reach the previous Instrumentation.
            if (!(instrumentation instanceof DelegateInstrumentation)) {
                DelegateInstrumentation delegateInstrumentation = DelegateInstrumentation.getInstance();
                Instrumentation tmp = instrumentation;
                try {
                    while (tmp != null && tmp != delegateInstrumentation) {
                        Field baseField = findBaseInstrumentation(Instrumentation.class, tmp);
                        tmp = baseField == null ? null : (Instrumentation) baseField.get(tmp);
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                if (tmp != delegateInstrumentation) {
                    delegateInstrumentation.setBase(instrumentation);
                    activityThread.setInstrumentation(delegateInstrumentation);
                }
            }
        }
    }


    /**
     * 检查注入状态，并开始修复
     */
    public static void checkInjectStatusAndRepair2() {

        if (!sIsHook) {
            return;
        }

        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method currentActivityThreadMethod = activityThreadClass.getDeclaredMethod("currentActivityThread");
            currentActivityThreadMethod.setAccessible(true);
            Object currentActivityThreadObject = currentActivityThreadMethod.invoke(null);

            Field mInstrumentationField = activityThreadClass.getDeclaredField("mInstrumentation");
            mInstrumentationField.setAccessible(true);
            Object mInstrumentationValue = mInstrumentationField.get(currentActivityThreadObject);

            Class<?> systemInstrumentationClass = Class.forName("android.app.Instrumentation");

            Log.i(TAG, "now instrumentation class = " + mInstrumentationValue.getClass());


            // Class checks use exact equality, so subclasses of Instrumentation or
            // DelegateInstrumentation take the "other" branch.
            if (mInstrumentationValue.getClass() == systemInstrumentationClass) {

                //逻辑1
                Log.i(TAG, "logic 1 system Instrumentation");

            } else if (mInstrumentationValue.getClass() == DelegateInstrumentation.class) {
                //逻辑2

                Log.i(TAG, "logic 2 already PluginInstrumentation");

            } else {
                //逻辑3

                Log.i(TAG, "logic 3 other Instrumentation, class name = " + mInstrumentationValue.getClass());

                //寻找 new Instrumentation 所在访问
                Field[] instrumentationClassFields = mInstrumentationValue.getClass().getDeclaredFields();
                Field innerInstrumentationField = null;

                // Only fields declared directly on the wrapper's class and typed exactly
                // Instrumentation are considered. Superclass fields and fields typed as a subclass
                // are not.
                for (Field f : instrumentationClassFields) {
                    //寻找类型为 Instrumentation 的字段
                    if (f.getType() == systemInstrumentationClass) {
                        innerInstrumentationField = f;
                        Log.i(TAG, "logic 3 find instrumentation field name = " + f.getName());
                        break;
                    }
                }


                if (innerInstrumentationField != null) {
                    Log.i(TAG, "logic 3.1 innerInstrumentationField != null");
                    //找到了NEW
                    innerInstrumentationField.setAccessible(true);
                    Object innerInstrumentationObject = innerInstrumentationField.get(mInstrumentationValue);

                    //判断 innerInstrumentationObject 是否为系统的
                    if (innerInstrumentationObject.getClass() == systemInstrumentationClass) {

                        //逻辑3.1.1
                        Log.i(TAG, "logic 3.1.1");
                    } else if (innerInstrumentationObject.getClass() == DelegateInstrumentation.class) {

                        //逻辑3.1.2
                        Log.i(TAG, "logic 3.1.2");

                        // Locates DelegateInstrumentation's own base field by type rather than
                        // name, taking the first declared Instrumentation-typed field.
                        Field[] pluginInstrumentationClassFields = DelegateInstrumentation.class.getDeclaredFields();
                        Field baseInstrumentation = null;

                        for (Field f : pluginInstrumentationClassFields) {
                            if (f.getType() == systemInstrumentationClass) {
                                baseInstrumentation = f;
                                Log.i(TAG, "logic 3 find instrumentation field name = " + f.getName());
                                break;
                            }
                        }

                        if (baseInstrumentation != null) {
                            //找到NEW的系统

                            baseInstrumentation.setAccessible(true);
                            Object baseInstrumentationValue = baseInstrumentation.get(innerInstrumentationObject);

                            //修复：
                            //一：将系统的放置到外层的 Instrumentation
                            innerInstrumentationField.set(mInstrumentationValue, baseInstrumentationValue);

                            //二：将外层的 Instrumentation 设为 DelegateInstrumentation 的 base
                            baseInstrumentation.set(innerInstrumentationObject, mInstrumentationValue);

                            mInstrumentationField.set(currentActivityThreadObject, innerInstrumentationObject);


                            // The Activity keeps its own reference in its mInstrumentation field,
                            // and changing ActivityThread's field does not change it. Only the
                            // current Activity is updated; any other live activity keeps its old
                            // reference.
                            Activity currentActivity = ActivityLifeCycleHelper.getCurrentActivity();
                            if (currentActivity != null) {

                                //尝试修改
                                Field activityInstrumentationField = Activity.class.getDeclaredField("mInstrumentation");
                                activityInstrumentationField.setAccessible(true);
                                Object activityInstrumentation = activityInstrumentationField.get(currentActivity);
                                if (!(activityInstrumentation instanceof DelegateInstrumentation)) {

                                    activityInstrumentationField.set(currentActivity, innerInstrumentationObject);
                                }
                            }
                        }


                    } else {

                        //逻辑3.1.3
                        Log.i(TAG, "logic 3.1.3");

                        //不做处理

                    }
                } else {
                    Log.i(TAG, "logic 3.1 innerInstrumentationField == null");

                    //不做处理

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs in finally so the resulting chain is logged even when a reflective step throws.
            showAllInstrumentation();
        }
    }


    /**
     * 检查注入状态，并开始修复
     */
    public static void checkInjectStatusAndRepair() {
        if (!sIsHook) {
            return;
        }

        try {
            Class<?> delegateInstrumentationClass = DelegateInstrumentation.class;
            Class<?> systemInstrumentationClass = Class.forName("android.app.Instrumentation");
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method currentActivityThreadMethod = activityThreadClass.getDeclaredMethod("currentActivityThread");
            currentActivityThreadMethod.setAccessible(true);
            Object currentActivityThreadObject = currentActivityThreadMethod.invoke(null);

            Field mInstrumentationField = activityThreadClass.getDeclaredField("mInstrumentation");
            mInstrumentationField.setAccessible(true);
            Instrumentation mInstrumentationValue = (Instrumentation) mInstrumentationField.get(currentActivityThreadObject);

            // The chain is rebuilt only when the outermost object is not exactly
            // DelegateInstrumentation.
            if (mInstrumentationValue.getClass() == delegateInstrumentationClass) {

                //逻辑1
                Log.i(TAG, "checkInjectStatusAndRepair: logic 1");
                return;
            }

            //逻辑2
            Log.i(TAG, "checkInjectStatusAndRepair: logic 2");

            // The comparator sorts by descending priority. It returns 0 only for the same entry; an
            // entry added later with an equal priority sorts after the ones already there, so the
            // TreeSet keeps every entry. Example: priorities 5, 5 and 1 leave three entries, ordered
            // 5 (first added), 5, then 1.
            TreeSet<InstrumentationNode> sortedSet = new TreeSet<>(new Comparator<InstrumentationNode>() {

                @Override
                public int compare(InstrumentationNode lhs, InstrumentationNode rhs) {
                    int diff = rhs.getPriority() - lhs.getPriority();
                    return (diff != 0 || lhs == rhs) ? diff : 1;
                }
            });
            Instrumentation tmp = mInstrumentationValue;
            Field baseField;
            boolean gp_is_here = false;
            // Follows the chain through each object's first Instrumentation-typed field. A plain
            // Instrumentation has no such field, so the walk stops there after adding it.
            while (tmp != null) {

                baseField = findBaseInstrumentation(systemInstrumentationClass, tmp);
                InstrumentationNode node = new InstrumentationNode();
                node.setInstrumentObject(tmp);
                node.setBaseInstrumentField(baseField);
                node.generateMyPriority();
                sortedSet.add(node);

                // Records whether DelegateInstrumentation appears anywhere below the top of the
                // chain.
                if (!gp_is_here && tmp.getClass() == delegateInstrumentationClass) {
                    gp_is_here = true;
                }

                if (baseField == null) {
                    break;
                } else {
                    tmp = (Instrumentation) baseField.get(tmp);
                }
            }

            //gp 被移除时重新加入
            if (!gp_is_here) {
                Log.i(TAG, "checkInjectStatusAndRepair: gp is gone");
                DelegateInstrumentation pluginInstrumentation = DelegateInstrumentation.getInstance();
                InstrumentationNode node = new InstrumentationNode();
                node.setInstrumentObject(pluginInstrumentation);
                node.setBaseInstrumentField(findBaseInstrumentation(systemInstrumentationClass, pluginInstrumentation));
                node.generateMyPriority();
                sortedSet.add(node);
            }
            Field lastBaseField = mInstrumentationField;
            Object lastObject = currentActivityThreadObject;


            Log.i(TAG, "checkInjectStatusAndRepair: size " + sortedSet.size());
            for (InstrumentationNode node : sortedSet) {
                Log.i(TAG, "checkInjectStatusAndRepair: " + node.getInstrumentObject().getClass() + ", " + node.getPriority());
            }

            // Relinks the chain in priority order: ActivityThread.mInstrumentation gets the
            // highest entry, and each entry's base field gets the next one. The last entry's base
            // field is left as it was. An entry with no base field ends the loop, and later
            // entries stay unlinked.
            for (InstrumentationNode node : sortedSet) {

                if (lastBaseField == null) {
                    Log.i(TAG, "checkInjectStatusAndRepair2: there is no baseField in " + lastObject.getClass());
                    break;
                }

                Log.i(TAG, "checkInjectStatusAndRepair: getPriority:" + node.getPriority());
                lastBaseField.set(lastObject, node.getInstrumentObject());
                lastObject = node.getInstrumentObject();
                lastBaseField = node.getBaseInstrumentField();

            }

            showAllInstrumentation();

        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * With hooking on, the callback goes to the DelegateInstrumentation singleton. Otherwise it is
     * adapted onto Application callbacks.
     */
    public static void addActivityLifeCycleCallbacks(DelegateInstrumentation.ActivityLifecycleCallbacks callback) {

        if (sIsHook) {

            DelegateInstrumentation.getInstance().addActivityLifeCycleCallbacks(callback);
        } else {
            Application application = ApplicationUtils.getApplication();

            // When the API level is below 14 or no Application is available, the callback is never
            // registered and nothing reports it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && application != null) {

                application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle bundle) {
                        callback.onActivityCreated(activity, bundle);
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                        callback.onActivityStarted(activity);
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        callback.onActivityResumed(activity);
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        callback.onActivityPaused(activity);
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        callback.onActivityStopped(activity);
                    }

                    // The wrapped callback is not given the save-instance-state event on this
                    // path.
                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        callback.onActivityDestroyed(activity);
                    }
                });
            }
        }
    }


    public static void recoverySystemInstrumentation() {
        if (sIsHook) {
            try {
                Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
                Method currentActivityThreadMethod = activityThreadClass.getDeclaredMethod("currentActivityThread");
                currentActivityThreadMethod.setAccessible(true);
                Object currentActivityThreadObject = currentActivityThreadMethod.invoke(null);

                Field mInstrumentationField = activityThreadClass.getDeclaredField("mInstrumentation");
                mInstrumentationField.setAccessible(true);
                Object mInstrumentationValue = mInstrumentationField.get(currentActivityThreadObject);

                Class<?> systemInstrumentationClass = Class.forName("android.app.Instrumentation");

                Log.i(TAG, "now instrumentation class = " + mInstrumentationValue.getClass());

                Instrumentation systemInstrumentationObject = (Instrumentation) mInstrumentationValue;

                // Walks the base fields until it reaches an object whose class is exactly
                // Instrumentation, then installs that object, dropping every wrapper above it. A
                // wrapper with no Instrumentation field gives a null baseField, and the exception
                // goes to the catch with ActivityThread unchanged.
                while (systemInstrumentationObject != null && systemInstrumentationObject.getClass() != systemInstrumentationClass) {

                    Log.i(TAG, "recoverySystemInstrumentation: systemInstrumentationObject = " + systemInstrumentationObject.getClass());
                    Field baseField = findBaseInstrumentation(systemInstrumentationClass, systemInstrumentationObject);

                    systemInstrumentationObject = (Instrumentation) baseField.get(systemInstrumentationObject);

                }

                if (systemInstrumentationObject != null) {

                    Log.i(TAG, "recoverySystemInstrumentation: success");

                    mInstrumentationField.set(currentActivityThreadObject, systemInstrumentationObject);
                } else {

                    Log.i(TAG, "recoverySystemInstrumentation: failed, system origin not found");
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private static Field findBaseInstrumentation(Class<?> systemInstrumentationClass, Instrumentation instrumentationObject) throws IllegalAccessException {

        Class instrumentationClassTmp = instrumentationObject.getClass();

        // A plain Instrumentation object makes this loop run zero times and returns null. For a
        // wrapper, the search climbs superclasses up to but not including Instrumentation and
        // returns the first declared field whose type is exactly Instrumentation.
        while (instrumentationClassTmp != systemInstrumentationClass) {

            Field[] instrumentationClassFields = instrumentationClassTmp.getDeclaredFields();

            for (Field f : instrumentationClassFields) {
                if (f.getType() == systemInstrumentationClass) {
                    //找到了,挨个检查，有一个 Instrumentation 就赶紧回头

                    Log.i(TAG, "findBaseInstrumentation: hit " + f.getName());
                    // Made accessible here because callers read and write the returned field
                    // directly.
                    f.setAccessible(true);

                    return f;

                }
            }

            instrumentationClassTmp = instrumentationClassTmp.getSuperclass();
        }

        //未找到 Instrumentation 类型的字段
        return null;
    }

    public static void showAllInstrumentation() {

        if (sIsHook) {
            try {
                Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
                Method currentActivityThreadMethod = activityThreadClass.getDeclaredMethod("currentActivityThread");
                currentActivityThreadMethod.setAccessible(true);
                Object currentActivityThreadObject = currentActivityThreadMethod.invoke(null);

                Field mInstrumentationField = activityThreadClass.getDeclaredField("mInstrumentation");
                mInstrumentationField.setAccessible(true);
                Instrumentation systemInstrumentationObject = (Instrumentation) mInstrumentationField.get(currentActivityThreadObject);

                Log.i(TAG, "showAllInstrumentation: " + showInstrumentation(mInstrumentationField, systemInstrumentationObject));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Recursive: appends "class$field->" for each link, then follows the first
     * Instrumentation-typed field found on the class or its superclasses. Recursion ends at an
     * object that is exactly Instrumentation.
     */
    private static String showInstrumentation(Field mInstrumentationField, Instrumentation tmp) throws ClassNotFoundException, IllegalAccessException {

        StringBuilder result = new StringBuilder();
        result.append(tmp.getClass()).append("$").append(mInstrumentationField.getName()).append("->");

        Class<?> systemInstrumentationClass = Class.forName("android.app.Instrumentation");


        Class instrumentationClassTmp = tmp.getClass();


        boolean find = false;

        while (!find && instrumentationClassTmp != systemInstrumentationClass) {

            Field[] instrumentationClassFields = instrumentationClassTmp.getDeclaredFields();

            for (Field f : instrumentationClassFields) {
                if (f.getType() == systemInstrumentationClass) {

                    //找到了,挨个检查，有一个 Instrumentation 就赶紧回头
                    f.setAccessible(true);
                    result.append(showInstrumentation(f, (Instrumentation) f.get(tmp)));

                    find = true;

                    break;
                }
            }

            // Climbs to the superclass only when this class declared no Instrumentation field. A
            // hit in a subclass hides any field of that type in its parents.
            if (!find) {
                instrumentationClassTmp = instrumentationClassTmp.getSuperclass();
            }

        }

        return result.toString();
    }


}
