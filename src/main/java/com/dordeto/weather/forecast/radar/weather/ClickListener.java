package com.dordeto.weather.forecast.radar.weather;

import android.view.View;

/**
 * Click on a row or button inside an adapter, passed to the screen that owns it; the screen tells
 * the clicked view by its id. The flag is extra information set by the adapter.
 */
public interface ClickListener {
    void onItemClick(View v, boolean flag);
}
