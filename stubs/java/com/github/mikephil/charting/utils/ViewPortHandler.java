/*
 * Stand-in for com.github.mikephil.charting.utils.ViewPortHandler from MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart, served only by
 * JitPack, which this build cannot reach). Written from the app's callers: only the members they
 * use, plus what the stand-in's simple drawing needs.
 */
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * The chart's size and its content area, the part inside the offsets where the data is drawn.
 * The chart hands it to value formatters.
 */
public class ViewPortHandler {

    private final RectF contentRect = new RectF();
    private float chartWidth = 0f;
    private float chartHeight = 0f;

    /**
     * Sets the chart's size; the content area becomes the whole chart until restrained.
     */
    public void setChartDimens(float width, float height) {
        chartWidth = width;
        chartHeight = height;
        contentRect.set(0f, 0f, width, height);
    }

    /**
     * Insets the content area from the chart's edges by the given offsets in pixels.
     */
    public void restrainViewPort(float offsetLeft, float offsetTop, float offsetRight,
                                 float offsetBottom) {
        contentRect.set(offsetLeft, offsetTop, chartWidth - offsetRight,
                chartHeight - offsetBottom);
    }

    public RectF getContentRect() {
        return contentRect;
    }

    public float contentLeft() {
        return contentRect.left;
    }

    public float contentTop() {
        return contentRect.top;
    }

    public float contentRight() {
        return contentRect.right;
    }

    public float contentBottom() {
        return contentRect.bottom;
    }

    public float contentWidth() {
        return contentRect.width();
    }

    public float contentHeight() {
        return contentRect.height();
    }
}
