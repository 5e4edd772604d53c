package android.flamingo.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the relocated support library's PermissionChecker: hands on to the support
 * library's PermissionChecker, which checks the permission and its app op.
 */
public final class PermissionChecker {

    public static final int PERMISSION_GRANTED = android.support.v4.content.PermissionChecker.PERMISSION_GRANTED;

    private PermissionChecker() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return android.support.v4.content.PermissionChecker.checkSelfPermission(context, permission);
    }
}
