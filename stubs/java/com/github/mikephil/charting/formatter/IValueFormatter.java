/*
 * Stand-in for com.github.mikephil.charting.formatter.IValueFormatter from MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart, served only by
 * JitPack, which this build cannot reach). Written from the app's callers: only the members they
 * use, plus what the stand-in's simple drawing needs.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Turns a data set's value into the label drawn above its point.
 */
public interface IValueFormatter {

    /**
     * @param value           the entry's y value
     * @param entry           the entry
     * @param dataSetIndex    the index of the entry's data set in the chart data
     * @param viewPortHandler the chart's view port
     */
    String getFormattedValue(float value, Entry entry, int dataSetIndex,
                             ViewPortHandler viewPortHandler);
}
