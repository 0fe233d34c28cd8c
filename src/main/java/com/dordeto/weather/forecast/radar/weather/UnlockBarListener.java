package com.dordeto.weather.forecast.radar.weather;

/**
 * Lock screen events raised by the page holding the unlock bar.
 */
public interface UnlockBarListener {
    /**
     * The unlock bar was slid to its end: the lock screen should close.
     */
    void onUnlock();

    /**
     * The unlock bar is being touched: the pager must not take the horizontal drag.
     */
    void onUnlockBarTouch();
}
