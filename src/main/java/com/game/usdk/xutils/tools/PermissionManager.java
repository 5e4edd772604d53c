/*
 * Checks and requests the runtime permissions listed in PERMISSIONS for one Activity, held by a
 * single shared instance. requestPermissions shows a toast when any permission is missing and then
 * asks the system for the whole list with request code 0. The system sends its answer to the
 * Activity's onRequestPermissionsResult, where hasAllPermissionsGranted can read the grant
 * results. lacksPermissions and selfPermissionGranted check the current state.
 */
package com.game.usdk.xutils.tools;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import com.game.usdk.xutils.tools.log.LoggerU;
import com.game.usdk.xutils.tools.utils.CommonUtils;

/**
 * 权限管理器
 */
public class PermissionManager {
    private static final String TAG = "PermissionManager";

    public static final int PERMISSION_REQUEST_CODE_INIT = 0;// 请求码
    /**
     * 所有需要系统权限
     */
    public static String[] PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,// 写入外部存储
            Manifest.permission.READ_EXTERNAL_STORAGE,  //读取外部存储
            Manifest.permission.READ_PHONE_STATE,       //设备信息
    };

    private static PermissionManager instance;
    private Activity activity;

    private PermissionManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * 实例化
     */
    public static PermissionManager getInstance(Activity activity) {
        // Only the first call's Activity is kept; later calls return the same instance and ignore
        // their argument, so it keeps referring to the first Activity.
        if (instance == null) instance = new PermissionManager(activity);
        return instance;
    }

    /**
     * 初始化权限
     */
    public void initPermissions() {
        requestPermissions();
    }

    /**
     * 请求权限
     */
    public void requestPermissions() {
        if (lacksPermissions(PERMISSIONS))
            CommonUtils.showToast(activity, "请开启必要权限");
        // The request runs even when nothing is missing; the toast above shows only when something
        // is.
        requestRealPermissions(activity, PERMISSIONS, PERMISSION_REQUEST_CODE_INIT);
    }

    /**
     * 确认所有权限是否已经授权
     */
    public boolean hasAllPermissionsGranted(int[] grantResults) {
        // An empty grantResults array means the request was interrupted: nothing was granted.
        if (grantResults.length == 0) return false;
        for (int grantResult : grantResults) {
            // Any single denied entry fails the whole set, e.g. results {GRANTED, DENIED, GRANTED}
            // return false.
            if (grantResult == PackageManager.PERMISSION_DENIED) return false;
        }
        return true;
    }


    /**
     * 判断一组系统权限中是否有不能用的
     */
    public boolean lacksPermissions(String... permissions) {
        for (String permission : permissions) {
            // Stops at the first missing permission; an empty argument list returns false.
            if (lacksPermission(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断一个系统权限是否不能用
     */
    public boolean lacksPermission(String permission) {
        return !selfPermissionGranted(activity, permission);
    }

    /**
     * 判断一个系统权限是否可用
     */
    public static boolean selfPermissionGranted(Context context, String permission) {
        boolean result = true;
        // For Android < Android M, self permissions are always granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Apps targeting M or later use the platform check; apps with an older target on newer
            // devices go through PermissionChecker, which also consults app ops the user can
            // revoke.
            if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
                result = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            } else {
                result = PermissionChecker.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED;
            }
        }
        LoggerU.d("permission：" + permission + " granted: " + result);
        return result;
    }

    /**
     * 请求系统权限
     */
    public void requestRealPermissions(Activity context, String[] permission, int requestCode) {
        // requestCode comes back in the result callback so the Activity can tell this request
        // apart from others.
        ActivityCompat.requestPermissions(context, permission, requestCode);
    }


}
