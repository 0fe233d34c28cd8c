package com.dordeto.weather.forecast.radar.utils;

import android.content.Context;
import android.content.res.Resources;

/**
 * Sizes of the system bars, for screens that draw behind them.
 */
public class ScreenUtils {

    /**
     * Height of the status bar in pixels; 0 when the system defines none.
     */
    public static int getStatusBarHeight(Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    /**
     * Height of the navigation bar in pixels; 0 when the system defines none.
     */
    public static int getNavigationBarHeight(Context context) {
        return getSystemDimension(context, "navigation_bar_height");
    }

    private static int getSystemDimension(Context context, String name) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier(name, "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }
}
