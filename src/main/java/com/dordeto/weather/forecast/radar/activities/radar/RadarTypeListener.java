package com.dordeto.weather.forecast.radar.activities.radar;

import com.dordeto.weather.forecast.radar.models.radar.RadarType;

/**
 * Callback when a radar layer is selected.
 */
public interface RadarTypeListener {
    /**
     * Called with the layer picked from the drop menu.
     */
    void onRadarTypeSelected(RadarType radarType);
}
