/*
 * A Fragment base class that gives empty default bodies for the weather, network, forecast and
 * unlock callbacks, so a subclass overrides only the ones it needs. Its unit flags come from
 * strings stored through PreferenceHelper and are parsed with Boolean.parseBoolean, which means
 * null or any text other than "true" (in any case) reads as false. It registers with the three
 * BannerHolder listeners in onCreate and unregisters from them in onDestroy.
 */
package com.dordeto.weather.forecast.radar.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dordeto.weather.forecast.radar.MainActivity;
import com.dordeto.weather.forecast.radar.activities.BaseActivity;
import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.dordeto.weather.forecast.radar.network.NetworkCallback;
import com.dordeto.weather.forecast.radar.network.RequestType;
import com.dordeto.weather.forecast.radar.weather.BannerHolder;
import com.dordeto.weather.forecast.radar.weather.SettingsObserver;
import com.dordeto.weather.forecast.radar.weather.WeatherListener;
import com.dordeto.weather.forecast.radar.weather.listeners.forecast.ForecastCallback;
import com.dordeto.weather.forecast.radar.weather.listeners.unlock.UnlockEventListener;

public class BaseWeatherFragment extends Fragment implements WeatherListener,
        NetworkCallback, Response.ErrorListener,
        ForecastCallback,
        UnlockEventListener {

    /**
     * Set once, when the fragment object is constructed, from whatever MainActivity instance is
     * current at that moment.
     */
    public MainActivity mainActivity = MainActivity.getInstance();

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onWeatherUpdated() {

    }


    public void showToast(String message) {
        // Concatenating with "" turns a null message into the text "null" rather than passing null
        // to the Toast.
        Toast.makeText(MainActivity.getInstance(), "" + message, Toast.LENGTH_LONG).show();
    }

    public boolean isTimeFormat12h() {
        // If the preference is missing or is not "true", the fragment uses 24-hour time.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getContext()));
    }

    public boolean isFahrenheitTemperature() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getContext()));
    }

    @Override
    public Context getContext() {
        // Returns the activity that BaseActivity reports as current, which is not necessarily the
        // host this fragment is attached to. The unit getters read preferences through this
        // context.
        return BaseActivity.getCurrentActivity();
    }


    public boolean isKmDistance() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getContext()));
    }

    @Override
    public void onError(RequestType requestType, int responseCode, String message) {

    }

    @Override
    public void onResponse(RequestType requestType, String response, String cacheKey) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The observer is built with this fragment but is not stored by this class.
        new SettingsObserver(this);
        // Listen for updates until the fragment is destroyed
        BannerHolder.temperatureListener.register(this);
        BannerHolder.distanceListener.register(this);
        BannerHolder.timeFormatListener.register(this);

    }

    @Override
    public void onDestroy() {
        // These three calls mirror the registrations in onCreate. A subclass that overrides
        // onCreate or onDestroy must call super to keep them paired.
        BannerHolder.temperatureListener.unregister(this);
        BannerHolder.distanceListener.unregister(this);
        BannerHolder.timeFormatListener.unregister(this);
        super.onDestroy();

    }

    /**
     * Empty hooks for unit and format changes. Subclasses override them to refresh their displays.
     */
    @Override
    public void onTemperatureUnitChanged() {

    }

    @Override
    public void onDistanceUnitChanged() {

    }

    @Override
    public void onTimeFormatChanged() {

    }

    @Override
    public void updateClock() {

    }
}
