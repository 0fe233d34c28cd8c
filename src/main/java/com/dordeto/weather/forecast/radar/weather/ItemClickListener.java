package com.dordeto.weather.forecast.radar.weather;

import android.view.View;

/**
 * Click on the row at position of a list adapter; flag is defined by the caller.
 */
public interface ItemClickListener {
    void onItemClick(View v, int position, boolean flag);
}
