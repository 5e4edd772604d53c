/*
 * Keeps one floating ball in the window manager for the current activity and opens a small menu of
 * four entries when it is tapped. Each entry refreshes the coin count and then opens
 * FloatingActivity with a type extra. The menu closes on its own after 3000 ms: a Timer thread
 * sends message 0 to the Handler, which dismisses the popup and restarts the ball's own 3000 ms
 * timer. isDisplay guards createView, removeView and destroyFloat so the view is added or removed
 * only once. destroyFloat also clears the singleton.
 */
package com.elnezo.account.floating;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.elnezo.account.floating.http.GetCoinNumController;
import com.elnezo.account.model.Account;
import com.elnezo.account.model.event.ChargeSuccessEvent;
import com.elnezo.util.Utils;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 功能说明 ：浮动按钮管理类
 */
public class FloatManager {
    /**
     * This one params object goes to the FloatView and to addView, so both share the window
     * position.
     */
    private WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
    private FloatView floatView = null;
    private boolean isDisplay = false;
    private static FloatManager instance = null;
    private Activity context;
    private PopupWindow popupWindow;
    private View popupView;
    private Timer popUpWindowTimer;
    private TimerTask popUpWindowTimerTask;
    private boolean isCancelpopUpWindow;
    private com.elnezo.account.floating.utils.PreferenceManager mPreferenceManager;
    private boolean isRight;
    private FloatManager(Context mContext) {
        mPreferenceManager = new com.elnezo.account.floating.utils.PreferenceManager(mContext.getApplicationContext());
    }

    /**
     * The same instance is reused across activities, and each call rebinds context to the latest
     * activity. The preference manager comes from the first caller's application context.
     */
    public static FloatManager getFloatManager(Activity context) {
        if (instance == null) {
            instance = new FloatManager(context);
        }
        instance.context = context;
        return instance;
    }

    public WindowManager.LayoutParams getWindowParams() {
        return windowParams;
    }

    /**
     * Tapping the ball toggles the menu. isRight is read again on every tap, so the menu opens on
     * the side where the ball is shown now.
     */
    private View.OnClickListener floatViewClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            isRight = mPreferenceManager.isDisplayRight();
            View popupView = View.inflate(context, Utils.getLayout(context, "float_window_big"), null);
            RelativeLayout centerlayout = (RelativeLayout) popupView.findViewById(Utils.getId(context, "center"));
            RelativeLayout giftlayout = (RelativeLayout) popupView.findViewById(Utils.getId(context, "gift"));
            RelativeLayout paylayout = (RelativeLayout) popupView.findViewById(Utils.getId(context, "pay"));
            RelativeLayout eventlayout = (RelativeLayout) popupView.findViewById(Utils.getId(context, "event"));
            //小红点
            ImageView redView = (ImageView) popupView.findViewById(Utils.getId(context, "redview"));
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                // Closing the menu restarts the ball's 3000 ms timer and stops the menu's own
                // timer. Opening it cancels the ball's timer instead.
                floatView.startTimerCount(3000);
                cancelPopUpWindowTimerCount();
            } else {
                floatView.cancelTimerCount();
                popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                popupWindow.setClippingEnabled(false);
                if(isRight){
                    popupView.setBackgroundResource(Utils.getDrawable(context, "dropzonebg"));
                    // The popup is anchored on the ball's side and offset horizontally by the
                    // ball's width.
                    popupWindow.showAtLocation(floatView, Gravity.RIGHT, floatView.getWidth(), 0);
                }else{
                    popupView.setPadding(Utils.dip2px(context, 10), 0, 0, 0);
                    popupView.setBackgroundResource(Utils.getDrawable(context, "dropzonebg_left"));
                    popupWindow.showAtLocation(floatView, Gravity.LEFT, floatView.getWidth(), 0);
                }
                // The stored value defaults to "1", so the red dot shows until the event entry
                // writes "0". A stored value that is not an integer makes parseInt throw.
                boolean isClickEvent = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("userredpoint2345",
                        "1")) == 0;
                if (!isClickEvent) {
                    redView.setVisibility(View.VISIBLE);
                } else{
                    redView.setVisibility(View.GONE);
                }
                centerlayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The coin count is refreshed on every entry before FloatingActivity
                        // opens.
                        GetCoinNum();
                        Intent intent = new Intent(context, FloatingActivity.class);
                        intent.putExtra("type", "个人中心");
                        context.startActivity(intent);
                        dismissPopupWindow();
                    }
                });

                giftlayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GetCoinNum();
                        Intent intent = new Intent(context, FloatingActivity.class);
                        intent.putExtra("type", "礼包");
                        context.startActivity(intent);
                        dismissPopupWindow();
                    }
                });

                paylayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GetCoinNum();
                        Intent intent = new Intent(context, FloatingActivity.class);
                        intent.putExtra("type", "代金券");
                        context.startActivity(intent);
                        dismissPopupWindow();
                    }
                });

                eventlayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GetCoinNum();
                        // commit writes the red-dot flag synchronously, so the next menu opened
                        // reads "0" and hides the dot.
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("userredpoint2345", "0").commit();
                        Intent intent = new Intent(context, FloatingActivity.class);
                        intent.putExtra("type", "活动");
                        context.startActivity(intent);
                        dismissPopupWindow();
                    }
                });
                // Arms the 3000 ms auto-close; a tap or a move cancels it.
                startPopUpWindowTimerCount();
            }
        }
    };

    /**
     * 销毁小球，并清空单例
     */
    public void destroyFloat() {
        // Acts only while displayed. It also closes the menu with its auto-close timer and drops
        // the click listener and the singleton, so the next getFloatManager builds a new instance.
        if(isDisplay){
            if (floatView != null) {
                floatView.cancelTimerCount();
            }
            dismissPopupWindow();
            cancelPopUpWindowTimerCount();
            WindowManager wdm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wdm.removeView(floatView);
            floatView = null;
            floatViewClick = null;
            isDisplay = false;
            instance = null;
        }
    }
    /**
     * 移除浮动按钮
     */
    public void removeView() {
        // Unlike destroyFloat, this keeps the singleton, the click listener and the menu, so
        // createView can add the ball again.
        if(isDisplay){
            if (floatView != null) {
                floatView.cancelTimerCount();
            }
            WindowManager wdm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wdm.removeView(floatView);
            floatView = null;
            isDisplay = false;
        }
    }

    /**
     * 创建浮动按钮
     */
    public void createView() {
        if(!isDisplay){
            // The FloatView is built before the activity check, but isDisplay is set only once
            // addView succeeds, so a later call can try again.
            floatView = new FloatView(context, windowParams);
            floatView.setOnClickListener(floatViewClick);
            floatView.setOnMoveListener(new FloatView.OnMoveListener() {
                @Override
                public void onMove() {
                    // Dragging the ball closes the menu and stops its auto-close timer.
                    dismissPopupWindow();
                    cancelPopUpWindowTimerCount();
                }
            });
            WindowManager wdm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (context != null && !context.isFinishing()
                    && context.getFragmentManager() != null && !context.getFragmentManager().isDestroyed()) {
                wdm.addView(floatView, windowParams);
                isDisplay = true;
            }
        }
    }

    /**
     * Runs asynchronously. On success it stores the coin count as a string in the existing Account
     * and posts ChargeSuccessEvent on the default EventBus; a failed result is ignored.
     */
    public void GetCoinNum() {
        GetCoinNumController controller = new GetCoinNumController();
        controller.getCoinNum(context, new GetCoinNumController.GetResultCallback() {
            @Override
            public void getResult(boolean flag, String reason, int coinnum) {
                if (flag) {
                    Account.getExistedInstance().setUserInfo(Account.INFOKEY_COINNUM, coinnum + "", context);
                    EventBus.getDefault().post(new ChargeSuccessEvent());
                }
            }
        });
    }

    private void dismissPopupWindow() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            // Clearing the field lets the tap handler see that no menu is showing, and a repeat
            // call does nothing.
            popupWindow = null;
        }
    }

    /**
     * Built with the Looper of the thread that created this instance, so message 0 from the Timer
     * thread is handled on that thread, where the popup and ball are changed.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    dismissPopupWindow();
                    // The timer has fired; cancelling it ends its thread.
                    cancelPopUpWindowTimerCount();
                    if(floatView != null){
                        floatView.startTimerCount(3000);
                    }
                    break;
            }
        }
    };

    /**
     * Each call creates a new Timer thread with a one-shot 3000 ms task.
     */
    public void startPopUpWindowTimerCount() {
        isCancelpopUpWindow = false;
        popUpWindowTimer = new Timer();
        popUpWindowTimerTask = new TimerTask() {
            @Override
            public void run() {
                // The flag stops a message from a task that was already running when the timer was
                // cancelled.
                if (!isCancelpopUpWindow) {
                    handler.sendEmptyMessage(0);
                }
            }
        };
        popUpWindowTimer.schedule(popUpWindowTimerTask, 3000);
    }

    public void cancelPopUpWindowTimerCount() {
        // The flag is set before the timer is cancelled, so a task that has already started sends
        // nothing.
        isCancelpopUpWindow = true;
        if (popUpWindowTimer != null) {
            popUpWindowTimer.cancel();
            popUpWindowTimer = null;
        }
        if (popUpWindowTimerTask != null) {
            popUpWindowTimerTask.cancel();
            popUpWindowTimerTask = null;
        }
    }

    /**
     * Stops only the ball's own timer; the menu's timer is not touched.
     */
    public void cancelTimerCount() {
        if (floatView != null) {
            floatView.cancelTimerCount();
        }
    }
}
