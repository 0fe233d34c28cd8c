/*
 * Stand-in for com.github.mikephil.charting.utils.Utils from MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart, served only by
 * JitPack, which this build cannot reach). Written from the app's callers: only the members they
 * use, plus what the stand-in's simple drawing needs.
 */
package com.github.mikephil.charting.utils;

import android.content.res.Resources;

/**
 * Unit conversion for the chart's sizes, which the API takes in dp.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Converts dp to pixels with the device's display density.
     */
    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
