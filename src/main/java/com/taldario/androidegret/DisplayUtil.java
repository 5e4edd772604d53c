/*
 * Converts dp to pixels with the density captured by setContext. Before that call the density is
 * 1.
 */
package com.taldario.androidegret;

import android.content.Context;

public class DisplayUtil {

    private static float density = 1f;

    public static void setContext(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public static int dip2px(float dp) {
        // Adding 0.5 rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5, cast to
        // 28.
        return (int) (dp * density + 0.5f);
    }
}
