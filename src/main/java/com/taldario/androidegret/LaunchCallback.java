package com.taldario.androidegret;

import android.view.MotionEvent;

/**
 * What GameLoadingView tells its host.
 */
public interface LaunchCallback {

    void onError();

    void onSuccess();

    /**
     * @return whether the loading screen consumes the touch
     */
    boolean onTouch(MotionEvent event);
}
