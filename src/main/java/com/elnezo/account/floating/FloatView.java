/*
 * Puts a draggable button in its own application window. The constructor changes the caller's
 * LayoutParams object in place, keeps it, and restores the saved side. onTouchEvent uses the
 * system touch slop to tell a tap from a drag. While dragging it moves the window with
 * updateViewLayout, and on release it snaps to the left or right edge and saves the side in
 * PreferenceManager. A delayed runnable dims the button to half opacity; a touch or
 * cancelTimerCount brings back full opacity.
 */
package com.elnezo.account.floating;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

import com.elnezo.account.floating.utils.PreferenceManager;
import com.elnezo.util.Utils;

/**
 * 悬浮球：点击打开菜单，拖动时移动自己的窗口，松手后停靠到较近的屏幕边缘；计时结束后变为半透明
 */
@SuppressLint("ViewConstructor")
public class FloatView extends ImageView {

    /**
     * Called once per drag, on the first move past the touch slop, before the window starts
     * following the finger.
     */
    public interface OnMoveListener {
        void onMove();
    }

    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private PreferenceManager preferenceManager;
    private OnMoveListener onMoveListener;
    private int touchSlop;
    /**
     * Finger position at ACTION_DOWN in screen coordinates. Raw values are used because the window
     * moves during the drag, which would shift coordinates measured from the view.
     */
    private float downRawX, downRawY;
    /**
     * Window offset at ACTION_DOWN. Each move sets the offset to this origin plus the finger's
     * total travel since the press.
     */
    private int downX, downY;
    /**
     * Set once a drag passes the slop; at ACTION_UP it chooses between snapping to an edge and
     * performClick.
     */
    private boolean isMoving;

    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            setAlpha(0.5f);
        }
    };

    public FloatView(Activity context, WindowManager.LayoutParams params) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Activity.WINDOW_SERVICE);
        preferenceManager = new PreferenceManager(context.getApplicationContext());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setImageResource(Utils.getDrawable(context, "_2345icon"));
        // 应用内窗口，不抢焦点，窗口外的触摸交给游戏
        windowParams = params;
        windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        windowParams.format = PixelFormat.RGBA_8888;
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // 纵向从屏幕中间算起，与菜单的位置（showAtLocation只给左右）对齐
        windowParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // 新的参数从左边开始，停靠在右边时放回右边，与菜单的方向一致
        if (preferenceManager.isDisplayRight()) {
            // Screen width minus the icon's intrinsic width puts the button flush right; for
            // example, 1080 minus 120 gives x = 960. The measured width is still 0 inside the
            // constructor.
            windowParams.x = getResources().getDisplayMetrics().widthPixels - getDrawable().getIntrinsicWidth();
        }
    }

    public void setOnMoveListener(OnMoveListener listener) {
        onMoveListener = listener;
    }

    /**
     * Removes any pending dim before posting a new one, so only the latest timer fires.
     */
    public void startTimerCount(long millis) {
        cancelTimerCount();
        postDelayed(timerRunnable, millis);
    }

    /**
     * Also sets alpha back to 1, so calling it restores a button that is already dimmed.
     */
    public void cancelTimerCount() {
        removeCallbacks(timerRunnable);
        setAlpha(1f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downX = windowParams.x;
                downY = windowParams.y;
                isMoving = false;
                setAlpha(1f);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                // Until the finger moves at least touchSlop on an axis, the gesture stays a tap;
                // with a 16 px slop, a 10 px wobble is still a tap. Once isMoving is set, small
                // moves are no longer filtered.
                if (!isMoving && Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) {
                    break;
                }
                if (!isMoving && onMoveListener != null) {
                    onMoveListener.onMove();
                }
                isMoving = true;
                // The offset is measured from the press point each time instead of adding up
                // per-event deltas, so rounding from the int cast does not build up.
                windowParams.x = downX + (int) dx;
                windowParams.y = downY + (int) dy;
                windowManager.updateViewLayout(this, windowParams);
                break;
            case MotionEvent.ACTION_UP:
                if (isMoving) {
                    int screenWidth = getResources().getDisplayMetrics().widthPixels;
                    // The side depends on where the finger is released, not where the window is.
                    // On a 1080 px screen, a release at x 600 snaps right to 1080 minus the view's
                    // measured width.
                    boolean right = event.getRawX() > screenWidth / 2;
                    windowParams.x = right ? screenWidth - getWidth() : 0;
                    windowManager.updateViewLayout(this, windowParams);
                    // The constructor reads this value back the next time a FloatView is created.
                    preferenceManager.setDisplayRight(right);
                } else {
                    // A press without a drag becomes a click, so an OnClickListener on this view
                    // fires only for taps.
                    performClick();
                }
                break;
        }
        // Returning true for every event keeps the rest of the gesture coming here; returning
        // false on ACTION_DOWN would stop the later events.
        return true;
    }
}
