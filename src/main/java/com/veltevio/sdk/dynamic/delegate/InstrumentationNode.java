/*
 * Describes one Instrumentation in a wrapper chain, together with the field that points to the
 * next one inward, and gives it a sort priority. generateMyPriority reads both the object and the
 * field, so both must be set before it is called.
 */
package com.veltevio.sdk.dynamic.delegate;

import android.app.Instrumentation;

import java.lang.reflect.Field;

/**
 * Instrumentation 链上的一环和它的优先级, 链按优先级从高到低重新连接:
 * DelegateInstrumentation 最高(在最外层); 没有 base 字段的(系统的)最低, 只能在最里层;
 * 其他包装按发现顺序(由外到内)依次递减, 优先级互不相同, 不会被 TreeSet 去掉
 */
public class InstrumentationNode {
    private static final int PRIORITY_DELEGATE = 1 << 30;
    private static final int PRIORITY_NO_BASE = 0;
    /**
     * Shared counter, lowered by one for each wrapper node under the class lock. Starting at half
     * the delegate value puts every wrapper between the delegate and the innermost node.
     */
    private static int sNextWrapperPriority = 1 << 29;

    private Instrumentation mInstrumentObject;
    private Field mBaseInstrumentField;
    private int mPriority;

    public Instrumentation getInstrumentObject() {
        return mInstrumentObject;
    }

    public void setInstrumentObject(Instrumentation instrumentObject) {
        mInstrumentObject = instrumentObject;
    }

    public Field getBaseInstrumentField() {
        return mBaseInstrumentField;
    }

    public void setBaseInstrumentField(Field baseInstrumentField) {
        mBaseInstrumentField = baseInstrumentField;
    }

    public void generateMyPriority() {
        if (mInstrumentObject instanceof DelegateInstrumentation) {
            mPriority = PRIORITY_DELEGATE;
        } else if (mBaseInstrumentField == null) {
            mPriority = PRIORITY_NO_BASE;
        } else {
            synchronized (InstrumentationNode.class) {
                mPriority = sNextWrapperPriority--;
            }
        }
    }

    public int getPriority() {
        return mPriority;
    }
}
