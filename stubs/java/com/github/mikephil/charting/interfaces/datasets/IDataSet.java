/*
 * Stand-in for com.github.mikephil.charting.interfaces.datasets.IDataSet from MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart, served only by
 * JitPack, which this build cannot reach). Written from the app's callers: only the members they
 * use, plus what the stand-in's simple drawing needs.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;

/**
 * A data set as the chart data and the chart read it: its entries, their ranges and how its
 * values are labelled.
 */
public interface IDataSet<T extends Entry> {

    int getEntryCount();

    T getEntryForIndex(int index);

    float getXMin();

    float getXMax();

    float getYMin();

    float getYMax();

    YAxis.AxisDependency getAxisDependency();

    /**
     * The line colour.
     */
    int getColor();

    boolean isDrawValuesEnabled();

    /**
     * The value label formatter, or null when none was set.
     */
    IValueFormatter getValueFormatter();

    int getValueTextColor();

    void setValueTextColor(int color);

    /**
     * The value label size in pixels.
     */
    float getValueTextSize();

    /**
     * Sets the value label size in dp.
     */
    void setValueTextSize(float size);

    void setHighlightEnabled(boolean enabled);
}
