package com.dordeto.weather.forecast.radar.weather.listeners.unlock;

/**
 * Receives the once-a-minute clock tick dispatched through BannerHolder.timeTickHandler.
 */
public interface UnlockEventListener {
    /**
     * Redraws the clock for the current minute.
     */
    void updateClock();
}
