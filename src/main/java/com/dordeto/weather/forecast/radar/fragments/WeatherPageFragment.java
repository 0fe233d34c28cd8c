package com.dordeto.weather.forecast.radar.fragments;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.dordeto.weather.forecast.radar.adapter.DetailsWeatherAdapter;
import com.dordeto.weather.forecast.radar.models.weather.DataDay;
import com.dordeto.weather.forecast.radar.utils.DateFormatter;

import java.util.ArrayList;

/**
 * Full daily forecast of one place, opened from the home page ("more days" or a day cell): the
 * hourly screen's layout and arguments, with the days (KEY_DAY) in its list.
 */
public class WeatherPageFragment extends ForecastFragment {
    private ArrayList<DataDay> days = new ArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().getSerializable("KEY_DAY") != null) {
            days = (ArrayList<DataDay>) getArguments().getSerializable("KEY_DAY");
        }
    }

    /**
     * Under the place name, the local date of the first listed day; the adapter shows
     * temperatures as given (°F) when its fifth argument is true and converts them to °C
     * otherwise.
     */
    @Override
    protected void bindList(TextView subtitleView, ListView listView) {
        if (!days.isEmpty()) {
            subtitleView.setText(DateFormatter.formatDate(days.get(0).getTime() * 1000L, timezoneOffset, getActivity()));
        }
        listView.setAdapter(new DetailsWeatherAdapter(getActivity(), days, timezone, timezoneOffset,
                isFahrenheitTemperature(), isFahrenheitTemperature(), isKmDistance()));
    }
}
