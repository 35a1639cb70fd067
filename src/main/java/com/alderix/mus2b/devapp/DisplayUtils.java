/*
 * Reads two resource values: whether the grid should adjust its column count, and its target width
 * in pixels.
 */
package com.alderix.mus2b.devapp;

import android.content.Context;

final class DisplayUtils {

    static boolean shouldAdjustColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adjust_grid_columns);
    }

    static int getTargetGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.target_grid_width);
    }
}
