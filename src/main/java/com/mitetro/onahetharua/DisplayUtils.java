package com.mitetro.onahetharua;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

/**
 * Display helpers for the track grid.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * The "adaptive_columns" setting, on when it has never been set.
     */
    public static boolean useAdaptiveColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("adaptive_columns", true);
    }

    /**
     * The display's shorter side in pixels, so a grid aims at the column width it has upright.
     */
    public static int getGridWidth(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
