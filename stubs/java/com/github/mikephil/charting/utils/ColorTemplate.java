/*
 * Stand-in for com.github.mikephil.charting.utils.ColorTemplate from MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart, served only by
 * JitPack, which this build cannot reach). Written from the app's callers: only the members they
 * use, plus what the stand-in's simple drawing needs.
 */
package com.github.mikephil.charting.utils;

import android.graphics.Color;

/**
 * Colour presets.
 */
public final class ColorTemplate {

    private ColorTemplate() {
    }

    /**
     * The Holo theme's light blue, rgb(51, 181, 229).
     */
    public static int getHoloBlue() {
        return Color.rgb(51, 181, 229);
    }
}
