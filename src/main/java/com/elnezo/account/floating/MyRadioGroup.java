/*
 * Keeps only one RadioButton checked at any nesting depth. After inflation it walks the view tree
 * and gives one shared listener to each RadioButton present then. When one becomes checked, it
 * walks the tree again to uncheck all the others and then reports the checked button's id.
 */
package com.elnezo.account.floating;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * 单选组，RadioButton可以放在嵌套的布局里；选中一个时取消其他的并通知选中的id
 */
public class MyRadioGroup extends LinearLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(MyRadioGroup group, int checkedId);
    }

    private OnCheckedChangeListener mOnCheckedChangeListener;
    /**
     * Set while uncheckOthers changes the other buttons, so the child listener ignores anything
     * they trigger.
     */
    private boolean mProtectFromCheckedChange = false;

    private CompoundButton.OnCheckedChangeListener mChildListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Events for unchecking are ignored, so each selection gives one callback, for the
            // newly checked button.
            if (!isChecked || mProtectFromCheckedChange) {
                return;
            }
            mProtectFromCheckedChange = true;
            uncheckOthers(MyRadioGroup.this, buttonView);
            mProtectFromCheckedChange = false;
            if (mOnCheckedChangeListener != null) {
                // Reports the view id, so buttons need distinct ids to be told apart; a button
                // without an id reports View.NO_ID.
                mOnCheckedChangeListener.onCheckedChanged(MyRadioGroup.this, buttonView.getId());
            }
        }
    };

    public MyRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs once the children from XML exist; a walk in the constructor would find none.
        listenTo(this);
    }

    private void listenTo(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Recursion reaches buttons inside nested layouts, such as a row LinearLayout holding
            // two buttons.
            if (child instanceof RadioButton) {
                ((RadioButton) child).setOnCheckedChangeListener(mChildListener);
            } else if (child instanceof ViewGroup) {
                listenTo((ViewGroup) child);
            }
        }
    }

    private void uncheckOthers(ViewGroup group, View checked) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // The comparison is by identity, so the button just checked stays checked and every
            // other RadioButton in the tree is cleared.
            if (child instanceof RadioButton && child != checked) {
                ((RadioButton) child).setChecked(false);
            } else if (child instanceof ViewGroup) {
                uncheckOthers((ViewGroup) child, checked);
            }
        }
    }
}
