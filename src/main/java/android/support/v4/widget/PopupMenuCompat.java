/*
 * Offers a version-checked way to get a PopupMenu's drag-to-open touch listener, returning null on
 * platforms older than API 19.
 */
package android.support.v4.widget;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.PopupMenu;

public final class PopupMenuCompat {
    private PopupMenuCompat() {
    }

    @Nullable
    public static View.OnTouchListener getDragToOpenListener(@NonNull Object popupMenu) {
        // Below API 19 the argument is never touched; from 19 up it must be a PopupMenu, or the
        // cast throws ClassCastException.
        return Build.VERSION.SDK_INT >= 19 ? ((PopupMenu)popupMenu).getDragToOpenListener() : null;
    }
}
