/*
 * Shows a one-off event notice as a system overlay at the top of the screen, using the text in the
 * shared static eventContent. The notice appears at most three times per calendar day, and the
 * daily count and date are kept in PreferenceManager. Each getInstance call builds a fresh manager
 * bound to one activity. showEventTip adds the overlay, and removeEventView takes it down when the
 * close button is tapped, when the notice button opens FloatingActivity, or after five seconds.
 */
package com.elnezo.account.floating;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnezo.account.floating.utils.PreferenceManager;
import com.elnezo.util.DateUtil;
import com.elnezo.util.Utils;

import java.lang.ref.WeakReference;

/**
 * Holds the overlay view and window manager for one notice; the activity is held only weakly, so
 * the manager does not keep it alive.
 */
public class EventDialogManager {

    private View eventView;
    private static final int TOAST_TIMES = 3;
    private PreferenceManager preferenceManager;
    /**
     * Static, so text set here is seen by every instance; showEventTip clears it once a notice is
     * built, so a message is shown once.
     */
    public static String eventContent;
    private Context mContext;
    private WindowManager mWdm;
    private WeakReference<Activity> mWeakReference;

    /**
     * Fields are set only for a live activity whose fragment manager is not destroyed; otherwise
     * mContext stays null and showEventTip does nothing.
     */
    private EventDialogManager(Activity context) {
        if (context != null && !context.isFinishing()
                && context.getFragmentManager() != null && !context.getFragmentManager().isDestroyed()) {
            mContext = context.getApplicationContext();
            mWeakReference = new WeakReference<>(context);
            preferenceManager = new PreferenceManager(mContext);
            mWdm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
    }

    /**
     * Not a singleton: each call returns a new manager, and only eventContent is shared between
     * them.
     */
    public static EventDialogManager getInstance(Activity context) {
        return new EventDialogManager(context);
    }

    public void showEventTip() {
        if (mContext != null && !TextUtils.isEmpty(eventContent)) {
            // Starts a new day: if the stored date is not today, the count resets to 0 and today's
            // date is stored, so the check below passes.
            if (!DateUtil.isToday(preferenceManager.getEventToastDate())) {
                preferenceManager.setEventToastTimes(0);
                preferenceManager.setEventToastDate();
            }
            final int times = preferenceManager.getEventToastTimes();
            // Example: on the third notice of a day times is 2, so it shows and stores 3; on the
            // next call times is 3, nothing is shown, and eventContent is left as it was.
            if (DateUtil.isToday(preferenceManager.getEventToastDate()) && times < TOAST_TIMES) {
                Configuration mConfiguration = mContext.getResources()
                        .getConfiguration();
                // The layout resource is chosen by the current orientation and looked up by name
                // through Utils.
                if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    eventView = LayoutInflater.from(mContext).inflate(Utils.getLayout(mContext, "layout_event_landscape"), null);
                } else if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    eventView = LayoutInflater.from(mContext).inflate(Utils.getLayout(mContext, "layout_event_portrait"), null);
                }
                TextView btnNotice = (TextView) eventView.findViewById(Utils.getId(mContext, "btn_notice"));
                ImageView btnClose = (ImageView) eventView.findViewById(Utils.getId(mContext, "btn_notice_close"));
                TextView tvTitle = (TextView) eventView.findViewById(Utils.getId(mContext, "tv_notice_title"));
                tvTitle.setText(eventContent);
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeEventView();
                    }
                });
                btnNotice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The intent is started from the application context rather than an
                        // activity, which Android allows only with FLAG_ACTIVITY_NEW_TASK.
                        Intent intent = new Intent(mContext, FloatingActivity.class);
                        intent.putExtra("type", "活动");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                        removeEventView();
                    }
                });
                WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
                windowParams.type = WindowManager.LayoutParams.LAST_APPLICATION_WINDOW;
                windowParams.format = PixelFormat.RGBA_8888;
                //全屏、不获取焦点，窗口以外的触摸事件传给下层窗口
                windowParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                //顶部水平居中显示
                windowParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                // Places the notice 40 dp below the top edge.
                windowParams.y = Utils.dip2px(mContext, 40.0f);
                windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                if (mWdm != null) {
                    mWdm.addView(eventView, windowParams);
                    // The count goes up only after the view has been added to the window manager.
                    preferenceManager.setEventToastTimes(times + 1);
                    // Auto-closes after 5000 ms. removeEventView nulls eventView, so a close click
                    // followed by this timer removes the view only once.
                    eventView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            removeEventView();
                        }
                    }, 5 * 1000);
                }
                eventContent = "";
            }
        }
    }

    /**
     * Removes the overlay only while the activity is alive. Clearing eventView makes later calls
     * do nothing.
     */
    private void removeEventView() {
        if (mWeakReference != null) {
            Activity context = mWeakReference.get();
            if (context != null && !context.isFinishing()
                    && context.getFragmentManager() != null && !context.getFragmentManager().isDestroyed()) {
                if (mWdm != null && eventView != null) {
                    mWdm.removeViewImmediate(eventView);
                    eventView = null;
                }
            }
        }

    }

}
