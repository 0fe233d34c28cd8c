package com.dordeto.weather.forecast.radar.weather;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.dordeto.weather.forecast.radar.fragments.BaseWeatherFragment;

/**
 * Registers a weather fragment for the minute tick (BannerHolder.timeTickHandler) and removes it
 * again when the fragment is destroyed, so a finished fragment no longer redraws its clock.
 */
public class SettingsObserver implements LifecycleEventObserver {

    public SettingsObserver(BaseWeatherFragment fragment) {
        BannerHolder.timeTickHandler.register(fragment);
        fragment.getLifecycle().addObserver(this);
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            BannerHolder.timeTickHandler.unregister(source);
            source.getLifecycle().removeObserver(this);
        }
    }
}
