package com.dordeto.weather.forecast.radar.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.dordeto.weather.forecast.radar.MainActivity;
import com.dordeto.weather.forecast.radar.adapter.HourlyWeatherAdapter;
import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.dordeto.weather.forecast.radar.models.weather.DataHour;
import com.dordeto.weather.forecast.radar.pro.R;
import com.dordeto.weather.forecast.radar.utils.AdUtils;
import com.dordeto.weather.forecast.radar.weather.BannerHolder;

import java.util.ArrayList;

/**
 * Full hourly forecast of one place, opened from the home page ("more hours" or an hour cell). The
 * hours, the place's time zone and offset and its name come in the arguments (KEY_HOURLY,
 * KEY_TIMEZONE, KEY_OFFSET in ms, KEY_ADDRESS_NAME), so nothing is loaded here.
 */
public class ForecastFragment extends BaseWeatherFragment {
    private ArrayList<DataHour> hours = new ArrayList<>();
    protected String timezone;
    protected int timezoneOffset;
    private String addressName;

    /**
     * Bottom banner container; null while the fragment has no view, so a banner that loads then
     * is not placed into a discarded layout.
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
        ArrayList<DataHour> argHours = (ArrayList<DataHour>) args.getSerializable("KEY_HOURLY");
        if (argHours != null) {
            hours = argHours;
        }
        timezone = args.getString("KEY_TIMEZONE");
        timezoneOffset = args.getInt("KEY_OFFSET");
        addressName = args.getString("KEY_ADDRESS_NAME");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
        setupDetailScreen(this, rootView, addressName);
        bindList((TextView) rootView.findViewById(R.id.tv_hourly_time), (ListView) rootView.findViewById(R.id.lvHour));
        bannerLayout = rootView.findViewById(R.id.ll_banner_bottom);
        showBannerAd();
        return rootView;
    }

    /**
     * Fills the line under the place name and the list: here the hours.
     */
    protected void bindList(TextView subtitleView, ListView listView) {
        subtitleView.setText(R.string.title_hourly_weather);
        listView.setAdapter(new HourlyWeatherAdapter(getActivity(), hours, timezone, timezoneOffset,
                isFahrenheitTemperature(), isKmDistance(), isTimeFormat12h()));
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

    /**
     * Common part of the detail list screens built on R.layout.fragment_list_hourly (this one and
     * its daily subclass WeatherPageFragment): the home page's weather background when the automatic background is
     * on, the place name, no loading spinner (the data came with the arguments), and the screen's
     * toolbar as the action bar whose back arrow runs MainActivity's back handling.
     */
    private static void setupDetailScreen(Fragment fragment, View rootView, String addressName) {
        ((TextView) rootView.findViewById(R.id.tv_address_name)).setText(addressName);
        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
        if (!(fragment.getActivity() instanceof MainActivity)) {
            return;
        }
        final MainActivity activity = (MainActivity) fragment.getActivity();

        if (new PreferenceHelper().getBooleanSPR("key_auto_change_bg", activity, true)
                && activity.getBackgroundResId() != 0) {
            rootView.findViewById(R.id.relHourly).setBackgroundResource(activity.getBackgroundResId());
        }

        Toolbar toolbar = rootView.findViewById(R.id.toolbar_hourly);
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The place name and the screen title are the layout's own text views.
            actionBar.setDisplayShowTitleEnabled(false);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBack();
            }
        });
    }
}
