/*
 * Builds the temperature and wind-speed units from stored preferences and pushes them, then the
 * address name, to the attached RadarView. start runs the two steps in that order.
 */
package com.dordeto.weather.forecast.radar.activities.radar;

import android.content.Context;

import com.dordeto.weather.forecast.radar.base.BasePresenter;
import com.dordeto.weather.forecast.radar.models.AppSettings;
import com.dordeto.weather.forecast.radar.models.WindSpeed;
import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.utility.DebugLog;
import com.utility.SharedPreference;

public class RadarPresenter extends BasePresenter<RadarView> {

    private AppSettings settings;
    private String address = "";
    private String temperatureUnit = "";
    private String windSpeedUnit = "";
    private Context context;

    /**
     * Only the context and the name are stored; the coordinates become locals.
     */
    RadarPresenter(Context context, String name, Double lat, Double lon) {
        this.context = context;
        this.address = name;
        double latitude = lat;
        double longitude = lon;
    }

    /**
     * A null address is skipped, and any exception thrown while calling the view is logged rather
     * than rethrown.
     */
    private void dispatchAddress() {
        try {
            if (address != null)
                getView().onAddressChanged(address);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * The unit is "F" when WeatherUtils reports Fahrenheit and "C" otherwise; the wind unit falls
     * back to the name of WindSpeed.Kmh when none is stored.
     */
    private void loadSettings() {
        if (WeatherUtils.isFahrenheit(context)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());

        settings = new AppSettings(temperatureUnit, windSpeedUnit);
        if (getView() != null) {
            getView().onSettingsChanged(settings);
        }
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    void start() {
        loadSettings();
        dispatchAddress();
    }
}
