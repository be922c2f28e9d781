package com.torbelio.taso;

import android.content.Context;

/**
 * Facts about the screen the app shows on.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * A tablet's smallest screen width is 600dp or more.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The screen width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
