/*
 * Stand-in for com.github.mikephil.charting.components.XAxis from MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart, served only by
 * JitPack, which this build cannot reach). Written from the app's callers: only the members they
 * use, plus what the stand-in's simple drawing needs.
 */
package com.github.mikephil.charting.components;

/**
 * The horizontal axis; its range runs from the smallest to the largest x of the data.
 */
public class XAxis extends AxisBase {
}
