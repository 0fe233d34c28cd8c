package com.dordeto.weather.forecast.radar.weather;

import android.view.View;

/**
 * Touch on a row of a horizontal list (the adapters pass the row's bound position), so the
 * receiver can stop a parent pager from taking the horizontal swipe.
 */
public interface ActionListener {
    void onItemTouch(View v, int position);
}
