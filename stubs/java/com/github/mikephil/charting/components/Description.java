/*
 * Stand-in for com.github.mikephil.charting.components.Description from MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart, served only by
 * JitPack, which this build cannot reach). Written from the app's callers: only the members they
 * use, plus what the stand-in's simple drawing needs.
 */
package com.github.mikephil.charting.components;

/**
 * The chart's description label.
 */
public class Description extends ComponentBase {
}
