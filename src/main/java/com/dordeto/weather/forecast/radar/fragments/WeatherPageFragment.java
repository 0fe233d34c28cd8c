package com.dordeto.weather.forecast.radar.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dordeto.weather.forecast.radar.adapter.DetailsWeatherAdapter;
import com.dordeto.weather.forecast.radar.models.weather.DataDay;
import com.dordeto.weather.forecast.radar.pro.R;
import com.dordeto.weather.forecast.radar.utils.AdUtils;
import com.dordeto.weather.forecast.radar.utils.DateFormatter;
import com.dordeto.weather.forecast.radar.weather.BannerHolder;

import java.util.ArrayList;

/**
 * Full daily forecast of one place, opened from the home page ("more days" or a day cell). The
 * days, the place's time zone and offset and its name come in the arguments (KEY_DAY,
 * KEY_TIMEZONE, KEY_OFFSET in ms, KEY_ADDRESS_NAME), so nothing is loaded here.
 */
public class WeatherPageFragment extends BaseWeatherFragment {
    private ArrayList<DataDay> days = new ArrayList<>();
    private String timezone;
    private int timezoneOffset;
    private String addressName;

    /**
     * Bottom banner container; null while the fragment has no view.
     */
    private LinearLayout bannerLayout;

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        ArrayList<DataDay> argDays = (ArrayList<DataDay>) args.getSerializable("KEY_DAY");
        if (argDays != null) {
            days = argDays;
        }
        timezone = args.getString("KEY_TIMEZONE");
        timezoneOffset = args.getInt("KEY_OFFSET");
        addressName = args.getString("KEY_ADDRESS_NAME");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
        ForecastFragment.setupDetailScreen(this, rootView, addressName);
        // Under the place name: the local date of the first listed day.
        if (!days.isEmpty()) {
            ((TextView) rootView.findViewById(R.id.tv_hourly_time)).setText(
                    DateFormatter.formatDate(days.get(0).getTime() * 1000L, timezoneOffset, getActivity()));
        }

        // The adapter shows temperatures as given (°F) when its fifth argument is true and
        // converts them to °C otherwise.
        ListView listView = rootView.findViewById(R.id.lvHour);
        listView.setAdapter(new DetailsWeatherAdapter(getActivity(), days, timezone, timezoneOffset,
                isFahrenheitTemperature(), isFahrenheitTemperature(), isKmDistance()));

        bannerLayout = rootView.findViewById(R.id.ll_banner_bottom);
        showBannerAd();
        return rootView;
    }

    /**
     * Places the main banner at the bottom of the screen; MainActivity calls it again when the
     * banner finishes loading.
     */
    public void showBannerAd() {
        if (bannerLayout != null) {
            AdUtils.attachBanner(bannerLayout, BannerHolder.mainBannerView);
        }
    }

    @Override
    public void onDestroyView() {
        bannerLayout = null;
        super.onDestroyView();
    }
}
