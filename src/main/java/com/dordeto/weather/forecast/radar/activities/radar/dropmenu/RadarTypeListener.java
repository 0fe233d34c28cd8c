/*
 * Callback the drop-down menu adapter invokes with the radar type whose item was tapped.
 */
package com.dordeto.weather.forecast.radar.activities.radar.dropmenu;

import com.dordeto.weather.forecast.radar.models.radar.RadarType;

public interface RadarTypeListener {
    void onTypeSelected(RadarType type);
}
