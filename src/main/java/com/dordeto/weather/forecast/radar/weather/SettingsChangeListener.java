package com.dordeto.weather.forecast.radar.weather;

/**
 * Keeps the home lock button and the drawer's lock toggle in step. tag names the side that made
 * the change ("LOCK_HOME" or "LOCK_SETTINGS").
 */
public interface SettingsChangeListener {
    void onSettingChanged(boolean enable, String tag);
}
