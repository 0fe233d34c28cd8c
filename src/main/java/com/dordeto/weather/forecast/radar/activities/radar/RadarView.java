/*
 * Screen callbacks the radar presenter calls with settings and address, plus overlay selection
 * from RadarTypeListener.
 */
package com.dordeto.weather.forecast.radar.activities.radar;

import com.dordeto.weather.forecast.radar.base.MvpView;
import com.dordeto.weather.forecast.radar.models.AppSettings;

public interface RadarView extends MvpView, RadarTypeListener {

    // App settings: temperature in C, F
    void onSettingsChanged(AppSettings settings);

    void onAddressChanged(String address);
}
