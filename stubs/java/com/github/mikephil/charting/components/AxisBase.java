/*
 * Stand-in for com.github.mikephil.charting.components.AxisBase from MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart, served only by
 * JitPack, which this build cannot reach). Written from the app's callers: only the members they
 * use, plus what the stand-in's simple drawing needs.
 */
package com.github.mikephil.charting.components;

/**
 * An axis: its range and how its lines are drawn. The range is either set by the caller or taken
 * from the data in {@link #calculate(float, float)}; the chart maps values across it.
 */
public abstract class AxisBase extends ComponentBase {

    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private boolean granularityEnabled = false;
    private boolean customAxisMax = false;
    private boolean customAxisMin = false;
    private float axisMaximum = 0f;
    private float axisMinimum = 0f;

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    /**
     * Whether label steps are kept to whole multiples of the granularity.
     */
    public void setGranularityEnabled(boolean enabled) {
        granularityEnabled = enabled;
    }

    public boolean isGranularityEnabled() {
        return granularityEnabled;
    }

    /**
     * Fixes the top of the axis; the data no longer sets it.
     */
    public void setAxisMaximum(float max) {
        customAxisMax = true;
        axisMaximum = max;
    }

    /**
     * Fixes the bottom of the axis; the data no longer sets it.
     */
    public void setAxisMinimum(float min) {
        customAxisMin = true;
        axisMinimum = min;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    /**
     * Takes the ends the caller has not fixed from the data's range; an empty range is widened by
     * one on each side.
     */
    public void calculate(float dataMin, float dataMax) {
        float min = customAxisMin ? axisMinimum : dataMin;
        float max = customAxisMax ? axisMaximum : dataMax;
        if (Math.abs(max - min) == 0f) {
            max = max + 1f;
            min = min - 1f;
        }
        axisMinimum = min;
        axisMaximum = max;
    }
}
