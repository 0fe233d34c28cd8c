package com.dordeto.weather.forecast.radar.weather;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Page dots of the lock screen pager (two pages, no wrap-around). LockScreen consumes touches on
 * it, so tapping the dots cannot change the page.
 */
public class CirclePageIndicatorLockScreen extends CirclePageIndicator {

    public CirclePageIndicatorLockScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
