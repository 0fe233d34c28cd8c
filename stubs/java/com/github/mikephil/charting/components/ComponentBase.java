/*
 * Stand-in for com.github.mikephil.charting.components.ComponentBase from MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart, served only by
 * JitPack, which this build cannot reach). Written from the app's callers: only the members they
 * use, plus what the stand-in's simple drawing needs.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.utils.Utils;

/**
 * Settings shared by the chart's parts: whether the part is on, and its text size and colour.
 * The stand-in chart draws only the data, so these are kept, not drawn (every caller switches
 * the parts off).
 */
public abstract class ComponentBase {

    private boolean enabled = true;
    private float textSize = Utils.convertDpToPixel(10f);
    private int textColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets the text size in dp, kept within 6 to 24 dp as in the library.
     */
    public void setTextSize(float size) {
        textSize = Utils.convertDpToPixel(Math.max(6f, Math.min(24f, size)));
    }

    /**
     * The text size in pixels.
     */
    public float getTextSize() {
        return textSize;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }
}
