/*
 * Receives activity results forwarded to the SDK and only writes requestCode and resultCode to the
 * SDK log. The shared instance is created on first use.
 */
package com.lanrato.h5gamessdk.manager;

import android.content.Intent;

import com.lanrato.h5gamessdk.utils.util.Logger;

/**
 * 网页界面收到的onActivityResult；SDK里没有需要它的处理，只记录日志
 */
public class ActivityResultManager {

    private static ActivityResultManager instance;

    private ActivityResultManager() {
    }

    public static synchronized ActivityResultManager getInstance() {
        if (instance == null) {
            instance = new ActivityResultManager();
        }
        return instance;
    }

    public void process(int requestCode, int resultCode, Intent data) {
        // data is not read. The line shows only when Logger debug output is on and its level lets
        // INFO through.
        Logger.i("onActivityResult requestCode:" + requestCode + ",resultCode:" + resultCode);
    }
}
