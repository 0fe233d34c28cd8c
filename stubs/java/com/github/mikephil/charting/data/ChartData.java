/*
 * Stand-in for com.github.mikephil.charting.data.ChartData from MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart, served only by
 * JitPack, which this build cannot reach). Written from the app's callers: only the members they
 * use, plus what the stand-in's simple drawing needs.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * All the data sets of a chart, with their x range and the y range of the sets on each axis.
 */
public class ChartData<T extends IDataSet<? extends Entry>> {

    private final List<T> dataSets;
    private float xMin;
    private float xMax;
    private float leftYMin;
    private float leftYMax;
    private float rightYMin;
    private float rightYMax;

    @SafeVarargs
    public ChartData(T... dataSets) {
        this(new ArrayList<T>(Arrays.asList(dataSets)));
    }

    public ChartData(List<T> dataSets) {
        this.dataSets = dataSets;
        notifyDataChanged();
    }

    /**
     * Recomputes the ranges after the sets' entries changed.
     */
    public void notifyDataChanged() {
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        leftYMin = Float.MAX_VALUE;
        leftYMax = -Float.MAX_VALUE;
        rightYMin = Float.MAX_VALUE;
        rightYMax = -Float.MAX_VALUE;
        for (T set : dataSets) {
            if (set.getEntryCount() == 0) {
                continue;
            }
            xMin = Math.min(xMin, set.getXMin());
            xMax = Math.max(xMax, set.getXMax());
            if (set.getAxisDependency() == YAxis.AxisDependency.LEFT) {
                leftYMin = Math.min(leftYMin, set.getYMin());
                leftYMax = Math.max(leftYMax, set.getYMax());
            } else {
                rightYMin = Math.min(rightYMin, set.getYMin());
                rightYMax = Math.max(rightYMax, set.getYMax());
            }
        }
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public T getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    public float getXMin() {
        return xMin;
    }

    public float getXMax() {
        return xMax;
    }

    /**
     * The smallest y of the sets on the axis; with no set on it, that of the other axis.
     */
    public float getYMin(YAxis.AxisDependency axis) {
        if (axis == YAxis.AxisDependency.LEFT) {
            return leftYMin == Float.MAX_VALUE ? rightYMin : leftYMin;
        }
        return rightYMin == Float.MAX_VALUE ? leftYMin : rightYMin;
    }

    /**
     * The largest y of the sets on the axis; with no set on it, that of the other axis.
     */
    public float getYMax(YAxis.AxisDependency axis) {
        if (axis == YAxis.AxisDependency.LEFT) {
            return leftYMax == -Float.MAX_VALUE ? rightYMax : leftYMax;
        }
        return rightYMax == -Float.MAX_VALUE ? leftYMax : rightYMax;
    }

    /**
     * Allows or forbids highlighting on every set.
     */
    public void setHighlightEnabled(boolean enabled) {
        for (T set : dataSets) {
            set.setHighlightEnabled(enabled);
        }
    }

    /**
     * Sets the value label colour of every set.
     */
    public void setValueTextColor(int color) {
        for (T set : dataSets) {
            set.setValueTextColor(color);
        }
    }

    /**
     * Sets the value label size of every set, in dp.
     */
    public void setValueTextSize(float size) {
        for (T set : dataSets) {
            set.setValueTextSize(size);
        }
    }
}
