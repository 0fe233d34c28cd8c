package com.dordeto.weather.forecast.radar.weather;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that lets through only the first of several quick taps: a click within one second
 * of the last accepted one is dropped, so a double tap cannot open the same screen twice.
 */
public abstract class SingleClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL_MS = 1000;

    /**
     * Uptime of the last accepted click; the first click is always accepted.
     */
    private long lastClickTime = -MIN_CLICK_INTERVAL_MS;

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_CLICK_INTERVAL_MS) {
            return;
        }
        lastClickTime = now;
        onSingleClick(v);
    }

    /**
     * Called for each accepted click.
     */
    public abstract void onSingleClick(View v);
}
