package com.taldario.androidegret;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class GameLoadingView extends FrameLayout{
    protected static final String TAG = "GameLoadingViewTag";
    private TextView tv;
    private View frontBarView;
    private View bgBarView;
    /**
     * Pixel width of the full track, 65% of the screen width; every fill width is computed as a
     * share of it.
     */
    private int progressWidth = 0;

    private RelativeLayout relativeLayout;
    /**
     * Optional listener that may stay null, so each use is guarded.
     */
    private LaunchCallback launchCallback;

    /**
     * Set true by onGameZipUpdateError and reset by onGameZipUpdateSuccess and the constructor.
     */
    private boolean isError = false;

    public GameLoadingView(Context context) {
        super(context);

        // Set before the dip2px conversions below, which go through the same helper.
        DisplayUtil.setContext(context);

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metric = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;  // 屏幕宽度（像素）
        int height = metric.heightPixels;  // 屏幕高度（像素）

        relativeLayout = new RelativeLayout(context);
        relativeLayout.setLayoutParams(new  ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        addView(relativeLayout);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(R.drawable.launcher);
        imageView.setLayoutParams(params);
        relativeLayout.addView(imageView);

        tv = new TextView(context);
        tv.setTextColor(Color.WHITE);
        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        // Status text sits 22% of the screen height above the bottom; a 1920 px tall screen gives
        // (int)422.4 = 422 px. Both bars are positioned from this value.
        params.bottomMargin = (int)(height*0.22);
        tv.setLayoutParams(params);
        tv.setText(getResources().getString(R.string.launching));
        relativeLayout.addView(tv);
        tv.setTextSize(14);
        tv.setShadowLayer(3f, 0f, 0f, Color.BLACK);

        TextView copyRightText = new TextView(context);
        copyRightText.setTextColor(Color.WHITE);
        copyRightText.setTextSize(12f);
        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        params.bottomMargin = DisplayUtil.dip2px(20);
        copyRightText.setLayoutParams(params);
        copyRightText.setText(getResources().getString(R.string.launchCopyRight));
        copyRightText.setShadowLayer(3f, 0f, 0f, Color.BLACK);
        relativeLayout.addView(copyRightText);

        //background of zip progress
        bgBarView = new View(context);
        bgBarView.setBackgroundColor(Color.DKGRAY);
        relativeLayout.addView(bgBarView);

        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The track is centered by hand: on a 1080 px wide screen it is 702 px wide with a (1080 -
        // 702) / 2 = 189 px left margin.
        progressWidth = (int)(width *0.65);
        params.width = progressWidth;
        params.height = DisplayUtil.dip2px(5);
        params.leftMargin= (width - params.width) / 2;
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        // The track is 5 dp tall and starts 30 dp above the status text's bottom margin, so it
        // sits just above the text.
        params.bottomMargin = ((RelativeLayout.LayoutParams) tv.getLayoutParams()).bottomMargin + DisplayUtil.dip2px(30);
        bgBarView.setLayoutParams(params);

        //front part of zip progress
        frontBarView = new View(context);
        frontBarView.setBackgroundColor(Color.GREEN);
        relativeLayout.addView(frontBarView);

        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The fill starts empty and shares the track's left edge. It is 3 dp tall and starts 1 dp
        // higher, so it draws inside the 5 dp track with 1 dp of grey above and below.
        params.width = 0;
        params.height = DisplayUtil.dip2px(3);
        params.leftMargin= (width - progressWidth) / 2;
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        params.bottomMargin = ((RelativeLayout.LayoutParams) tv.getLayoutParams()).bottomMargin + DisplayUtil.dip2px(31);
        frontBarView.setLayoutParams(params);

        hideLoading();
        isError = false;
    }

    public void showLoading(){
        tv.setVisibility(View.VISIBLE);
        frontBarView.setVisibility(View.VISIBLE);
        bgBarView.setVisibility(View.VISIBLE);
    }

    public void hideLoading(){
        tv.setVisibility(View.GONE);
        frontBarView.setVisibility(View.GONE);
        bgBarView.setVisibility(View.GONE);
    }

    public void showText(){
        tv.setVisibility(View.VISIBLE);
        tv.setText(getResources().getString(R.string.launching));
    }

    public void flashText(){
        AnimationUtils.flashAnimation(tv, 500L);
    }

    /**
     * progress is a percentage: with a 702 px track, 50 gives a 351 px fill, and values above 100
     * would make the fill longer than the track.
     */
    public void onProgress(float progress){
        tv.setText(getResources().getString(R.string.progressing));
        frontBarView.getLayoutParams().width = (int)((progressWidth * progress/100));
        Log.d(TAG, "onProgress" + progress);
    }

    /**
     * Uses the same width mapping as onProgress, but with the unzip status text.
     */
    public void onGameZipUpdateProgress(float percent) {
        tv.setText(getResources().getString(R.string.unziping));
        frontBarView.getLayoutParams().width = (int)((progressWidth * percent/100));
        Log.d(TAG, "zipProgress" + percent);
    }

    /**
     * The error text is shown before the callback runs, so the screen already reads as failed when
     * onError is called.
     */
    public void onGameZipUpdateError() {
        showError();
        Log.d(TAG, "onGameZipUpdateError" + tv.toString());
        isError = true;
        if(launchCallback != null)
            launchCallback.onError();
    }

    public void addCallback(LaunchCallback launchCallback){
        this.launchCallback = launchCallback;
    }

    /**
     * Fills the bar to the full track width and shows the entering text before notifying
     * onSuccess.
     */
    public void onGameZipUpdateSuccess() {
        isError = false;
        tv.setText(getResources().getString(R.string.entering));
        frontBarView.getLayoutParams().width = progressWidth;
        Log.d(TAG, "onGameZipUpdateSuccess");
        if(launchCallback != null)
            launchCallback.onSuccess();
    }

    /**
     * Shrinks the fill to a fixed 15 px stub and turns it red to mark the failure.
     */
    public void showError(){
        tv.setText(getResources().getString(R.string.connectingError));
        frontBarView.getLayoutParams().width = 15;
        frontBarView.setBackgroundColor(Color.RED);

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * With a callback set, its return value alone decides whether the touch is consumed, and
     * FrameLayout's own handling is skipped.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(launchCallback != null){
            return launchCallback.onTouch(event);
        }
        return super.onTouchEvent(event);
    }
}
