/*
 * Resizes the activity's content view to the visible window area while the soft keyboard is open
 * in full screen, and restores full height when it closes. assistActivity attaches a global-layout
 * listener to the first child of android.R.id.content. On each layout pass the visible height is
 * compared with the last one seen, and the child's layout height changes only when it differs.
 */
package com.lanrato.h5gamessdk.utils.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 全屏时输入法弹出不会缩小界面（Android bug 5497）：按可见区域的高度调整内容的高度
 */
public class AndroidBug5497Workaround {

    private View mChildOfContent;
    private FrameLayout.LayoutParams frameLayoutParams;
    private int usableHeightPrevious;

    /**
     * Call after setContentView, so content already has a child. The listener keeps the new
     * instance alive.
     */
    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        Rect visible = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(visible);
        // usableHeightPrevious starts at 0, so the first layout pass always runs the adjustment.
        int usableHeightNow = visible.bottom - visible.top;
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // A loss of more than a quarter of the root height counts as the keyboard. With a 1920
            // root and 1000 visible, the difference of 920 exceeds 480 and the height becomes
            // 1000. A 100 px loss stays MATCH_PARENT.
            if (heightDifference > usableHeightSansKeyboard / 4) {
                // 输入法弹出
                frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
            } else {
                frameLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            }
            // The next pass sees the same visible height and stops, so requestLayout does not
            // loop.
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }
}
