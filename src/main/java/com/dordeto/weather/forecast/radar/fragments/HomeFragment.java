/*
 * Shows one saved address's weather as a page in the main pager: current conditions, a 25-hour
 * list with a line chart, a daily list with range bars, a sun arc, and an embedded radar WebView,
 * or banner ads when the address is an ad slot. setAddress or onRefresh starts a stored-data
 * lookup keyed "lat,lng"; fresh enough data goes straight to updateUI, otherwise WeatherFetcher
 * requests the network, and onResponse hands the body to WeatherFetchTask, which parses, saves and
 * then calls updateUI. updateUI keeps the entity, offset and hourly and daily lists in fields that
 * the unit and time-format callbacks re-render from. Radar loading is guarded by the
 * radarPageLoading and radarPageFinished flags plus a 15-second timeout on timeoutHandler.
 * bindViews, called from onCreateView, must run before any method that touches a view field.
 */
package com.dordeto.weather.forecast.radar.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.dordeto.weather.forecast.radar.FeatureFlags;
import com.dordeto.weather.forecast.radar.MainActivity;
import com.dordeto.weather.forecast.radar.adapter.BarChartAdapter;
import com.dordeto.weather.forecast.radar.adapter.DailyForecastAdapter;
import com.dordeto.weather.forecast.radar.adapter.HourlyRainAdapter;
import com.dordeto.weather.forecast.radar.custom.AxisDegreeFormatter;
import com.dordeto.weather.forecast.radar.custom.view.CircularSeekBar;
import com.dordeto.weather.forecast.radar.database.ApplicationModules;
import com.dordeto.weather.forecast.radar.database.Preference;
import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.dordeto.weather.forecast.radar.models.BarChartItem;
import com.dordeto.weather.forecast.radar.models.location.Address;
import com.dordeto.weather.forecast.radar.models.weather.Currently;
import com.dordeto.weather.forecast.radar.models.weather.DataDay;
import com.dordeto.weather.forecast.radar.models.weather.DataHour;
import com.dordeto.weather.forecast.radar.models.weather.WeatherEntity;
import com.dordeto.weather.forecast.radar.network.RequestType;
import com.dordeto.weather.forecast.radar.network.WeatherFetcher;
import com.dordeto.weather.forecast.radar.pro.R;
import com.dordeto.weather.forecast.radar.utils.AdUtils;
import com.dordeto.weather.forecast.radar.utils.AppActions;
import com.dordeto.weather.forecast.radar.utils.DateFormatter;
import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.dordeto.weather.forecast.radar.utils.overlay.OverlayHelper;
import com.dordeto.weather.forecast.radar.weather.ActionListener;
import com.dordeto.weather.forecast.radar.weather.BannerHolder;
import com.dordeto.weather.forecast.radar.weather.ClickListener;
import com.dordeto.weather.forecast.radar.weather.ItemClickListener;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class HomeFragment extends BaseWeatherFragment implements OnClickListener, SwipeRefreshLayout.OnRefreshListener, ClickListener, ActionListener, ItemClickListener {
    /**
     * Static, so every instance shares it; onCreateView overwrites it with the localized string
     * minus its "{rain}" placeholder, and updateUI puts it on the precipitation label when the
     * type is not snow.
     */
    public static String chanceRainLabel = "Chance of Rain";
    public static String chanceSnowLabel = "Chance of Snow";
    /**
     * Static and shared by all pages: the first showRadarMap call in the process only records a
     * location here and returns, so the radar loads from the next trigger on. Nothing in this
     * class sets it back to null.
     */
    static String lastRadarLocation = null;
    /**
     * Pager position read from the "IsPageCount" argument; pages at index 4 or higher hide the
     * radar frame in onCreateView and never start the radar WebView.
     */
    int pageIndex = 0;
    /**
     * Set only in bindViews on KitKat; when true, neither updateUI nor setUserVisibleHint calls
     * showRadarMap.
     */
    boolean radarMapDisabled = false;
    TextView precipProbabilityLabel;
    /**
     * Kept so a newer lookup can cancel the pending one; AsyncTask.cancel(true) stops
     * onPostExecute from running for the cancelled task, so only the latest lookup reaches
     * updateUI.
     */
    AddressWeatherTask addressWeatherTask;
    RadarLocationTask radarLocationTask;
    private View rootView;
    private TextView dateText;
    private TextView hourText;
    private TextView temperatureText;
    private TextView temperatureUnitText;
    private TextView maxTempText;
    private TextView minTempText;
    private TextView windSpeedText;
    private TextView windDirectionText;
    private TextView summaryText;
    private ImageView precipTypeIcon;
    private ImageView rateButton;
    private ImageView shareButton;
    private TextView humidityText;
    private TextView humidityBottomText;
    private TextView precipText;
    private TextView uvText;
    private TextView precipProbabilityText;
    private TextView apparentTempText;
    private TextView sunriseText;
    private TextView dewPointText;
    private TextView cloudCoverText;
    private TextView pressureText;
    private TextView sunsetText;
    private ImageView weatherIcon;
    private RecyclerView dailyRecycler;
    private RecyclerView dailyChartRecycler;
    private RecyclerView hourlyRecycler;
    private TextView sunriseTopText;
    private TextView sunsetTopText;
    private TextView currentTimeText;
    private TextView maxTempTopText;
    private TextView minTempTopText;
    private TextView tempUnitSymbol;
    private ScrollView weatherScroll;
    private ScrollView adScroll;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout adViewBottomLayout;
    private LinearLayout nativeAdBottomLayout;
    private LineChart hourlyChart;
    private RelativeLayout adsLayout;
    private LinearLayout weatherLayout;
    private LinearLayout websiteLayout;
    private LinearLayout radarAddressLayout;
    private LinearLayout radarBackgroundLayout;
    private FrameLayout radarMapFrame;
    private TextView radarLabel;
    private ImageView fakeRadarMap;
    private ImageView radarAddressButton;
    private TextView overlayWebRadarLabel;
    /**
     * Starts as an empty model and is replaced from the fragment arguments in onCreateView and
     * again by setAddress.
     */
    private Address address = new Address();
    /**
     * currently and today start as empty models so the unit callbacks have an object to read
     * before the first updateUI replaces them.
     */
    private Currently currently = new Currently();
    private DataDay today = new DataDay();
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private ArrayList<DataDay> dailyData = new ArrayList<>();
    /**
     * Set by setAddress; when true, updateUI saves the entity under a preference key and replaces
     * timezoneOffset with the device's own offset.
     */
    private boolean shouldSaveWeather;
    private LinearLayout clickLocationLayout;
    private LinearLayout nativeHomeLayout;
    private LinearLayout adsTwoLayout;
    private LinearLayout nativeAdView;
    private WebView radarWebView;
    private HourlyRainAdapter hourlyAdapter;
    private DailyForecastAdapter dailyAdapter;
    private WeatherFetcher weatherRequester;
    /**
     * Last entity passed to updateUI, null until then; showRadarMap needs it, and
     * RadarLocationTask applies stored data only while it is still null.
     */
    private WeatherEntity weather;
    /**
     * Created lazily; the no-argument Handler binds to the looper of the thread that creates it,
     * and both creation sites run on the UI thread.
     */
    private Handler timeoutHandler;
    /**
     * Posted 15 seconds after a radar load starts; if the page has neither finished nor stopped
     * loading by then, the WebView is torn down and the static placeholder image shown instead.
     * onPageFinished removes it from the handler.
     */
    private Runnable radarTimeoutTask =
            new Runnable() {
                public void run() {
                    if (!radarPageFinished) {
                        if (radarPageLoading && radarWebView != null) {
                            radarPageLoading = false;
                            radarPageFinished = false;
                            // The cache is cleared before the WebView is destroyed, and the
                            // destroyed instance is let go.
                            radarWebView.stopLoading();
                            radarWebView.clearCache(true);
                            radarWebView.destroy();
                            radarWebView = null;
                            fakeRadarMap.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }
            };
    /**
     * Both flags false means no radar load has been started or completed, which is the only state
     * in which updateUI and setUserVisibleHint start one; loading is true from showRadarMap until
     * finish or timeout, finished turns true in onPageFinished.
     */
    private boolean radarPageFinished = false;
    private boolean radarPageLoading = false;
    /**
     * IANA-style zone name from the entity; it stays null until updateUI runs, which is what
     * onTimeFormatChanged checks.
     */
    private String timezone;
    /**
     * Offset from UTC in milliseconds, passed to every DateFormatter call and to the hourly
     * adapter and detail pages.
     */
    private int timezoneOffset = 0;
    private WeatherFetchTask weatherFetchTask;
    private CircularSeekBar sunProgress;
    private TextView windSpeedText2;
    private boolean visibleHintSeen = false;
    private ProgressBar progressBar;

    /**
     * Despite the name, this starts the stored-weather lookup for the current address, not the
     * radar; RadarLocationTask then decides between stored data and a network request.
     */
    private void loadRadarWeather() {
        Address address = this.address;
        // Without an address or its geometry nothing is looked up and the refresh spinner, if
        // shown, stays on.
        if (address == null) return;

        if (address.getGeometry() == null || address.getGeometry().getLocation() == null) {
            return;
        }

        double lng = address.getGeometry().getLocation().getLng();
        double lat = address.getGeometry().getLocation().getLat();

        DebugLog.loge("\nlatitude, longitude: " + lat + "," + lng);

        try {
            // Cancelling first means only the newest lookup can call updateUI or issue a request.
            if (radarLocationTask != null) radarLocationTask.cancel(true);
            // The key is "lat,lng", the same form setAddress and WeatherFetchTask use, so reads
            // and writes meet; for lat 48.5 and lng 2.25 it is "48.5,2.25". The constructor takes
            // lng before lat.
            String location = lat + "," + lng;
            radarLocationTask = new RadarLocationTask(getContext(), location, lng, lat);
            radarLocationTask.execute("");
        } catch (Exception ignored) {
        }
    }

    /**
     * Removing the pending callback before posting keeps at most one timeout queued, so every call
     * restarts the full 15000 ms window.
     */
    private void scheduleRadarTimeout() {
        if (timeoutHandler == null) {
            timeoutHandler = new Handler();
        }

        timeoutHandler.removeCallbacks(radarTimeoutTask);

        timeoutHandler.postDelayed(radarTimeoutTask, 15000);
    }

    /**
     * Runs only with the network-load flag on and a connection; an ad-slot address hides the
     * weather page and fills both ad containers, any other address gets the main banner in the
     * bottom container.
     */
    public void showAds() {
        if (FeatureFlags.networkWeatherLoad && UtilsLib.isNetworkConnect(getContext())) {
            if (address.isAdView()) {
                weatherLayout.setVisibility(View.GONE);
                adsLayout.setVisibility(View.VISIBLE);

                AdUtils.attachBanner(nativeHomeLayout, BannerHolder.pageBannerView);
                AdUtils.attachBanner(adsTwoLayout, BannerHolder.mainBannerView);

                adScroll.fullScroll(View.FOCUS_UP);
            } else {
                AdUtils.attachBanner(adViewBottomLayout, BannerHolder.mainBannerView);
            }
        }
    }

    /**
     * Builds one bar per day from its min-max spread in the chosen unit, then scales all bars to
     * the widest spread. Celsius values are truncated to int before the difference, Fahrenheit
     * ones only after it. For days (max 20, min 10) and (max 25, min 12) in Celsius the spreads
     * are 10 and 13, and both items get progressMax 13.
     */
    public void populateDailyChart() {
        // No daily data means no bars; the chart recycler keeps whatever adapter it had.
        if (weather == null || weather.getDaily() == null || weather.getDaily().getData().isEmpty()) {
            return;
        }

        ArrayList<BarChartItem> items = new ArrayList<>();

        int maxDiff = 0;
        for (DataDay day : weather.getDaily().getData()) {
            double maxTemp = day.getTemperatureMax();
            double minTemp = day.getTemperatureMin();

            if (!isFahrenheitTemperature()) {
                maxTemp = (int) WeatherUtils.toCelsius(day.getTemperatureMax());
                minTemp = (int) WeatherUtils.toCelsius(day.getTemperatureMin());
            }

            int diff = (int) Math.abs(maxTemp - minTemp);

            if (maxDiff < diff) {
                maxDiff = diff;
            }

            items.add(new BarChartItem(diff, (int) minTemp, (int) maxTemp));
        }

        // A second pass is needed because the largest spread is only known after every day has
        // been seen.
        for (int i = 0; i < items.size(); i++) {
            items.get(i).progressMax = maxDiff;
        }

        showDailyBars(items);
    }

    @Override
    public void onClick(View v) {
        // Radar views hand over to the activity's radar screen; the two "more" links open detail
        // pages with the current lists, timezone, offset and address name as arguments.
        switch (v.getId()) {
            case R.id.tv_radar:
            case R.id.btn_radar_address:
            case R.id.tv_overlay_web_radar:
            case R.id.ll_bg_map:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
            case R.id.llMoreHour:
                // Nothing opens while hourlyData is empty, that is, before updateUI has filled it.
                if (hourlyData.size() == 0) {
                    break;
                }

                mainActivity.forecastFragment = new ForecastFragment();
                Bundle hourlyArgs = new Bundle();
                hourlyArgs.putSerializable("KEY_HOURLY", hourlyData);
                hourlyArgs.putString("KEY_TIMEZONE", timezone);
                hourlyArgs.putInt("KEY_OFFSET", timezoneOffset);
                hourlyArgs.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainActivity.forecastFragment.setArguments(hourlyArgs);

                // The navigation drawer is locked closed while the detail page is shown.
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.showFragment(mainActivity.forecastFragment, true);
                break;
            case R.id.llMoreDay:
                // This case also checks hourlyData, so the daily page opens only once hourly data
                // exists.
                if (hourlyData.size() == 0) {
                    break;
                }

                mainActivity.weatherPageFragment = new WeatherPageFragment();

                Bundle dailyArgs = new Bundle();
                dailyArgs.putSerializable("KEY_DAY", dailyData);
                dailyArgs.putString("KEY_TIMEZONE", timezone);
                dailyArgs.putInt("KEY_OFFSET", timezoneOffset);
                dailyArgs.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainActivity.weatherPageFragment.setArguments(dailyArgs);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.showFragment(mainActivity.weatherPageFragment, true);
                break;

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews must run right after inflation because every step below reads view fields it
        // assigns.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        bindViews();
        List<Address> addressList = Preference.getAddressList(getContext());
        // The lock text is hidden when more than three addresses are saved and shown for zero to
        // three or when the list is null; setAddress repeats the same rule.
        if (addressList != null && addressList.size() > 3) {
            mainActivity.getLockTextView().setVisibility(View.GONE);
        } else {
            mainActivity.getLockTextView().setVisibility(View.VISIBLE);
        }
        // The arguments come from newInstance; a fragment created without them has a null
        // getArguments() and this line throws.
        address = (Address) getArguments().getSerializable("Address");

        pageIndex = getArguments().getInt("IsPageCount");

        // Pages at index 4 or higher show only an underlined italic "Radar" link; the margins are
        // raw pixels, not dp.
        if (pageIndex >= 4) {
            try {

                radarMapFrame.setVisibility(View.GONE);
                radarLabel.setText(Html.fromHtml("<u><i>Radar</i></u>"));

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(10, 20, 10, 20);
                radarBackgroundLayout.setLayoutParams(params);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        weatherRequester = new WeatherFetcher(this);
        TextView rainExplain = rootView.findViewById(R.id.tvRainChanceExplain);
        TextView snowExplain = rootView.findViewById(R.id.tvSnowChanceExplain);
        chanceRainLabel = getString(R.string.ChanceRain);
        chanceSnowLabel = getString(R.string.ChanceSnow);

        // Each label loses its placeholder token and becomes the explanation text; the static
        // fields keep the stripped value for updateUI.
        if (chanceRainLabel != null & rainExplain != null) {
            chanceRainLabel = chanceRainLabel.replace("{rain}", "");
            rainExplain.setText(chanceRainLabel);
        }
        if (chanceSnowLabel != null & snowExplain != null) {
            chanceSnowLabel = chanceSnowLabel.replace("{snow}", "");
            snowExplain.setText(chanceSnowLabel);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        try {
            if (radarWebView != null) {
                if (radarPageLoading || radarPageFinished) {
                    radarWebView.stopLoading();
                    radarWebView.clearCache(true);
                    radarWebView.destroy();
                }
            }

            radarPageLoading = false;
            radarPageFinished = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        mainActivity.setBackgroundRes(R.drawable.bg1);
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onPause() {
        // Forwarding the fragment's pause and resume to the WebView pauses its page processing
        // while the page is not resumed.
        if (radarWebView != null) {
            radarWebView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (radarWebView != null) {
            radarWebView.onResume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void updateBackground() {
        // Without its activity there is no background to set.
        if (mainActivity == null) {
            return;
        }
        // Without current data or an icon the default background is used; otherwise WeatherUtils
        // maps the icon to a background resource.
        if (currently == null || currently.getIcon() == null) {
            mainActivity.setBackgroundRes(R.drawable.bg1);
        } else {
            mainActivity.setBackgroundRes(WeatherUtils.getBackgroundRes(currently.getIcon()));
        }
    }

    /**
     * Needs a connection and a loaded entity; the coordinates come from the entity's string
     * fields, so a malformed value throws NumberFormatException, which both callers catch. Each
     * call builds a new WebView and replaces the contents of radarAddressLayout with it.
     */
    public void showRadarMap() {

        if (!UtilsLib.isNetworkConnect(getContext()) || weather == null) {
            Log.d("showRadarMapCheck", "" + (UtilsLib.isNetworkConnect(getContext())) + " " + weather);
            return;
        }

        Log.d("showRadarMap", "showRadarMap");

        double latitude = Double.parseDouble(weather.getLatitude());
        double longitude = Double.parseDouble(weather.getLongitude());
        String location = latitude + "," + longitude;
        // The first call only records the location; the map is loaded on later calls
        if (lastRadarLocation == null) {
            lastRadarLocation = latitude + "," + longitude;
            return;
        }
        // Marking the load as started before building the view keeps updateUI and
        // setUserVisibleHint from starting a second one.
        radarPageLoading = true;
        radarWebView = null;
        radarWebView = new WebView(getContext());
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        radarWebView.setLayoutParams(layoutParams);
        radarAddressLayout.removeAllViews();
        radarAddressLayout.addView(radarWebView);

        // The home radar style preference is lowercased before OverlayHelper turns it into the
        // overlay parameter and any metric query string.
        String homeRadarStyle = PreferenceHelper.getRadarHomeScreenType(getContext()).toLowerCase();
        String url = "http://maps.weather.example/en/radar-mobile?lat=" + latitude + "&lng=" + longitude + "&overlay=" + OverlayHelper.toOverlayParam(homeRadarStyle) + OverlayHelper.metricQuery(getContext(), homeRadarStyle);
        // The placeholder stays visible and the timeout is armed before the load, so a page that
        // never finishes is replaced by the static image after 15 seconds.
        fakeRadarMap.setVisibility(View.VISIBLE);
        scheduleRadarTimeout();
        // JavaScript is enabled before loadUrl so the page's scripts run from its first load.
        radarWebView.getSettings().setJavaScriptEnabled(true);
        radarWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        radarWebView.loadUrl(url);
        radarWebView.getSettings().setBuiltInZoomControls(true);
        radarWebView.getSettings().setSupportZoom(true);
        radarWebView.getSettings().setAllowContentAccess(true);

        radarWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                DebugLog.loge(progress + "%");
            }
        });

        radarWebView.setWebViewClient(
                new WebViewClient() {
                    // A finished page cancels the timeout, marks the radar as done and hides both
                    // the placeholder and the spinner; radarTimeoutTask checks radarPageFinished
                    // first, so a finished page is never torn down.
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        if (timeoutHandler == null) {
                            timeoutHandler = new Handler();
                        }
                        timeoutHandler.removeCallbacks(radarTimeoutTask);
                        radarPageFinished = true;
                        radarPageLoading = false;
                        fakeRadarMap.setVisibility(View.GONE);

                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }

                    // The spinner is shown when the page starts and hidden in onPageFinished or by
                    // the timeout.
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            visibleHintSeen = true;
            if (pageIndex < 4) {
                if (!radarPageFinished && !radarPageLoading) {
                    try {
                        if (!radarMapDisabled) {
                            showRadarMap();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (isVisibleToUser) {
            visibleHintSeen = true;
        } else if (!isVisibleToUser && visibleHintSeen) {

        }
    }

    /**
     * Rounds each hour to a whole degree in the chosen unit, so 68.6 °F becomes 69, and hands the
     * list to the chart.
     */
    public void showHourlyTemperatures(ArrayList<DataHour> hourArray) {

        ArrayList<Integer> tempArr = new ArrayList<>();

        for (DataHour hour : hourArray) {

            int temp = (int) Math.round(hour.getTemperature());
            if (!isFahrenheitTemperature()) {
                temp = (int) Math.round((WeatherUtils.toCelsius(hour.getTemperature())));
            }
            tempArr.add(temp);
        }

        initChartHourly(tempArr);
    }

    /**
     * Fits the left axis to the values, then plots them at x = 0, 1, 2, …. A chart that already
     * has a data set only gets new values, keeping its styling; a new chart gets a filled yellow
     * line with white labels.
     */
    public void drawHourlyLine(ArrayList<Integer> values) {
        YAxis yAxisLeft = hourlyChart.getAxisLeft();

        setAxisRange(values, yAxisLeft);

        yAxisLeft.setDrawGridLines(false);
        yAxisLeft.setDrawAxisLine(false);
        yAxisLeft.setEnabled(false);

        YAxis yAxisRight = hourlyChart.getAxisRight();
        yAxisRight.setEnabled(false);

        ArrayList<Entry> entries = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            Entry value = new Entry(i, values.get(i), null);
            entries.add(value);
        }

        if (hourlyChart.getData() != null &&
                hourlyChart.getData().getDataSetCount() > 0) {
            ((LineDataSet) hourlyChart.getData().getDataSetByIndex(0)).setValues(entries);
            hourlyChart.getData().notifyDataChanged();
            hourlyChart.notifyDataSetChanged();
        } else {
            LineDataSet set1 = new LineDataSet(entries, "");
            set1.setDrawCircles(false);
            set1.setDrawFilled(true);
            set1.setColor(Color.parseColor("#ead709"));
            set1.setLineWidth(2.0f);
            set1.setValueTextSize(14f);
            set1.setValueTextColor(Color.WHITE);
            set1.setValueFormatter(new AxisDegreeFormatter(getContext()));
            // The gradient drawable fill is used from API 18; older versions get a plain white
            // fill.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Drawable drawable = ContextCompat.getDrawable(getContext(),
                        R.drawable.fade_white);
                set1.setFillDrawable(drawable);
            } else {
                set1.setFillColor(Color.WHITE);
            }
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);
            LineData data = new LineData(dataSets);
            data.setHighlightEnabled(false);
            hourlyChart.setData(data);
        }
        // invalidate makes the chart redraw with the new data.
        hourlyChart.invalidate();
    }

    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(true);
        loadRadarWeather();
        mainActivity.setLocationClickable(true);
    }

    /**
     * The side margins follow the hour item width: 16 dp for 12-hour time, where items are 60 dp
     * wide, and 7 dp for 24-hour time, where they are 50 dp.
     */
    public void adjustChartMargins() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) hourlyChart.getLayoutParams();
        if (isTimeFormat12h()) {
            params.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
            params.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
        } else {
            params.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
            params.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
        }
        hourlyChart.setLayoutParams(params);
    }

    /**
     * Looks up every view once and wires the click, touch and scroll listeners; the fields it
     * assigns are used by every other method, so it must run before them.
     */
    public void bindViews() {

        clickLocationLayout = rootView.findViewById(R.id.ll_click_location);
        clickLocationLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.openMyLocation();
            }
        });

        nativeHomeLayout = rootView.findViewById(R.id.ll_native_home_page);
        adsTwoLayout = rootView.findViewById(R.id.ll_ads_two);
        nativeAdView = rootView.findViewById(R.id.ll_native_adview);
        adViewBottomLayout = rootView.findViewById(R.id.ll_AdView_Botton);
        nativeAdBottomLayout = rootView.findViewById(R.id.ll_native_adview_bottom);
        weatherLayout = rootView.findViewById(R.id.ll_home_weather);
        adsLayout = rootView.findViewById(R.id.ll_adsview);

        weatherLayout.setVisibility(View.VISIBLE);

        websiteLayout = rootView.findViewById(R.id.ll_website);
        radarAddressLayout = rootView.findViewById(R.id.web_radar_address);
        radarBackgroundLayout = rootView.findViewById(R.id.ll_bg_map);
        radarMapFrame = rootView.findViewById(R.id.fr_radar_map);
        radarLabel = rootView.findViewById(R.id.tv_radar);

        // On KitKat the radar block is hidden and radarMapDisabled blocks every later radar load.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            radarBackgroundLayout.setVisibility(View.GONE);
            radarMapDisabled = true;
        }

        fakeRadarMap = rootView.findViewById(R.id.iv_fake_radar_map);
        progressBar = rootView.findViewById(R.id.progress_bar_radar);
        radarAddressButton = rootView.findViewById(R.id.btn_radar_address);
        hourlyChart = rootView.findViewById(R.id.line_chart_hourly);
        dailyChartRecycler = rootView.findViewById(R.id.rvChartDaily);
        overlayWebRadarLabel = rootView.findViewById(R.id.tv_overlay_web_radar);

        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.red_strip);

        weatherScroll = rootView.findViewById(R.id.scrollWeather);
        adScroll = rootView.findViewById(R.id.scroll_page_ads);

        TextView typeTime = rootView.findViewById(R.id.tv_type_time);
        dateText = rootView.findViewById(R.id.tvDate);
        hourText = rootView.findViewById(R.id.tvHour);
        temperatureText = rootView.findViewById(R.id.tvTemperature);
        temperatureUnitText = rootView.findViewById(R.id.tvTypeTemperature);
        maxTempText = rootView.findViewById(R.id.tvMaxTemperature);
        minTempText = rootView.findViewById(R.id.tvMinTemperature);
        windSpeedText = rootView.findViewById(R.id.tvWindSpeed);
        windDirectionText = rootView.findViewById(R.id.tvWind);
        TextView tvSpeed = rootView.findViewById(R.id.tvSpeed);
        summaryText = rootView.findViewById(R.id.tvSummary);
        precipTypeIcon = rootView.findViewById(R.id.ivPrecipType);
        rateButton = rootView.findViewById(R.id.iv_rate_home);
        shareButton = rootView.findViewById(R.id.iv_share_home);
        humidityText = rootView.findViewById(R.id.tvHumidity);
        humidityBottomText = rootView.findViewById(R.id.tvHumidity_bot);
        precipText = rootView.findViewById(R.id.tvPrecipitation);
        uvText = rootView.findViewById(R.id.tvUvIndex);
        precipProbabilityText = rootView.findViewById(R.id.tvPreciProbability);
        apparentTempText = rootView.findViewById(R.id.tvWillHome);
        sunriseText = rootView.findViewById(R.id.tvSunrise);
        dewPointText = rootView.findViewById(R.id.tvDewPoint);
        ImageView switch_map_type = rootView.findViewById(R.id.switch_map_type);
        TextView lbDewPoint = rootView.findViewById(R.id.lbDewPoint);


        lbDewPoint.setText(getContext().getString(R.string.DewPoint) + ":");

        cloudCoverText = rootView.findViewById(R.id.tvCloudCover);
        pressureText = rootView.findViewById(R.id.tvPressure);
        sunsetText = rootView.findViewById(R.id.tvSunset);
        weatherIcon = rootView.findViewById(R.id.ivWeatherHome);
        dailyRecycler = rootView.findViewById(R.id.rvDay);
        hourlyRecycler = rootView.findViewById(R.id.rvHour);
        TextView llMoreHour = rootView.findViewById(R.id.llMoreHour);
        TextView llMoreDay = rootView.findViewById(R.id.llMoreDay);
        sunriseTopText = rootView.findViewById(R.id.tv_sunrise_top);
        sunsetTopText = rootView.findViewById(R.id.tv_sunset_top);
        minTempTopText = rootView.findViewById(R.id.min_temp_top);
        maxTempTopText = rootView.findViewById(R.id.max_temp_top);
        tempUnitSymbol = rootView.findViewById(R.id.current_temp_unit_symbol);
        currentTimeText = rootView.findViewById(R.id.current_time_top);
        sunProgress = rootView.findViewById(R.id.sun_progress);
        windSpeedText2 = rootView.findViewById(R.id.wind_speed);

        FrameLayout parent = rootView.findViewById(R.id.layout_parent);

        // After the first layout the parent is made square, its height set to its measured width,
        // so 1080 px wide gives 1080 px high.
        parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself before changing the layout params, so the re-layout
                // those params cause does not run it again.
                parent.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                int width = parent.getMeasuredWidth();

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) parent.getLayoutParams();
                params.height = width;
                parent.setLayoutParams(params);
            }
        });

        // The ad containers start hidden; showAds and setAddress fill them when needed.
        nativeAdView.setVisibility(View.GONE);
        nativeAdBottomLayout.setVisibility(View.GONE);
        adViewBottomLayout.setVisibility(View.GONE);

        progressBar.setVisibility(View.GONE);
        radarAddressLayout.setBackgroundColor(Color.TRANSPARENT);
        radarBackgroundLayout.setOnClickListener(this);

        llMoreHour.setOnClickListener(this);
        llMoreDay.setOnClickListener(this);
        hourlyRecycler.setOnClickListener(this);
        dailyRecycler.setOnClickListener(this);
        radarLabel.setOnClickListener(this);

        radarAddressButton.setOnClickListener(this);
        overlayWebRadarLabel.setOnClickListener(this);

        weatherScroll.fullScroll(ScrollView.FOCUS_UP);
        adScroll.fullScroll(ScrollView.FOCUS_UP);

        // Touches let the refresh layout intercept again; updateUI later replaces this listener
        // with one that asks it not to intercept.
        weatherScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        // Pull-to-refresh is enabled only while the weather scroll view is at its very top, so
        // scrolling back up inside the page never triggers a refresh.
        weatherScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (weatherScroll.getScrollY() == 0) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppActions.shareApp(getActivity());
            }
        });

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppActions.rateApp(getContext());
            }
        });

        websiteLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The privacy page path ends with the device's language code, and ACTION_VIEW
                // hands it to whichever app handles the link.
                String currLang = Locale.getDefault().getLanguage();
                String myWebPage = "http://site.weather.example/weather-forecast/privacy-policy/" + currLang;
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(myWebPage));
                startActivity(myIntent);
            }
        });
    }

    /**
     * Rebuilds the daily list and its bar chart from dailyData. On Android N and later the list
     * gets a minimum width of 56 dp per day, so 8 days gives 448 dp; failures are logged and leave
     * the previous list in place.
     */
    public void setupDailyList() {
        try {
            dailyAdapter = new DailyForecastAdapter(getContext(), dailyData, timezone, this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            dailyRecycler.setLayoutManager(layoutManager);
            dailyRecycler.setItemAnimator(new DefaultItemAnimator());
            dailyRecycler.setAdapter(dailyAdapter);

            populateDailyChart();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                int totalItemWidth = dailyData.size() * (UtilsLib.convertDPtoPixel(getContext(), 56));
                dailyRecycler.setMinimumWidth(totalItemWidth);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        try {
            final HorizontalScrollView scrollView = rootView.findViewById(R.id.scroll_view7_day);
            // In right-to-left layouts the horizontal scroll view is moved to its right end, in a
            // task posted 100 ms later; any exception there is swallowed.
            if (isRtl()) {
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView.fullScroll(View.FOCUS_RIGHT);
                        } catch (Exception e) {
                            // Ignored
                        }
                    }
                }, 100);

            }
        } catch (Exception e) {
            // Ignored
        }

    }

    /**
     * Shows the first 25 hours in the list and the line chart. With fewer than 25 hours, get
     * throws, the catch logs it, and neither list nor chart changes. On N and later the minimum
     * width is 25 × 60 dp = 1500 dp for 12-hour time, 25 × 50 dp = 1250 dp for 24-hour time.
     */
    public void setupHourlyList() {
        try {
            ArrayList<DataHour> dataHours = new ArrayList<>();
            for (int i = 0; i < 25; i++) {
                dataHours.add(hourlyData.get(i));
            }
            // The adapter gets the offset and both display preferences at construction, so any
            // preference change has to rebuild it, as the unit and time-format callbacks do.
            hourlyAdapter = new HourlyRainAdapter(getContext(), dataHours, timezoneOffset, isFahrenheitTemperature(), isTimeFormat12h(), this, this);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            hourlyRecycler.setLayoutManager(layoutManager);
            hourlyRecycler.setItemAnimator(new DefaultItemAnimator());
            hourlyRecycler.setAdapter(hourlyAdapter);

            showHourlyTemperatures(dataHours);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                int totalItemWidth = 0;
                if (isTimeFormat12h()) {
                    totalItemWidth = dataHours.size() * (UtilsLib.convertDPtoPixel(getContext(), 60));
                } else {
                    totalItemWidth = dataHours.size() * (UtilsLib.convertDPtoPixel(getContext(), 50));
                }

                hourlyRecycler.setMinimumWidth(totalItemWidth);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        try {
            final HorizontalScrollView scrollView = rootView.findViewById(R.id.scroll_view24_hour);
            // Right-to-left layouts start the hour row at its right end, using the same delayed
            // scroll as the daily list.
            if (isRtl()) {
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView.fullScroll(View.FOCUS_RIGHT);
                        } catch (Exception e) {
                            // Ignored
                        }
                    }
                }, 100);

            }
        } catch (Exception e) {
            // Ignored
        }
    }

    /**
     * Reads the layout direction from the context's configuration, so the fragment must be
     * attached when this is called.
     */
    public boolean isRtl() {
        return getContext().getResources().getConfiguration().getLayoutDirection() ==
                View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Turns the chart into a static display with every gesture off. In right-to-left layouts the
     * values are reversed, so [10, 12, 15] is drawn as [15, 12, 10], and the first hour sits on
     * the right, like the hour list above it. An empty list or a missing chart leaves it
     * untouched.
     */
    public void initChartHourly(ArrayList<Integer> tempArr) {
        Log.d("initChartHourly", tempArr.size() + "");
        if (hourlyChart == null || tempArr.isEmpty()) return;

        adjustChartMargins();

        hourlyChart.getDescription().setEnabled(false);
        hourlyChart.setDragEnabled(false);
        hourlyChart.setScaleEnabled(false);
        hourlyChart.setPinchZoom(false);
        hourlyChart.setTouchEnabled(false);
        hourlyChart.setDrawGridBackground(false);
        hourlyChart.setDragDecelerationEnabled(false);

        if (isRtl()) {
            ArrayList<Integer> mirrorArr = new ArrayList<>();
            for (int i = tempArr.size() - 1; i >= 0; i--) {
                mirrorArr.add(tempArr.get(i));
            }
            drawHourlyLine(mirrorArr);
        } else {
            drawHourlyLine(tempArr);
        }

        hourlyChart.getLegend().setEnabled(false);

        // The x axis is hidden and its labels made transparent; the hour list above provides the
        // time labels.
        XAxis xAxis = hourlyChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setTextColor(Color.TRANSPARENT);

        hourlyChart.getXAxis().setEnabled(false);
    }

    /**
     * Puts the address, a load flag and the pager position into the arguments read back in
     * onCreateView; the load flag is not read in this class.
     */
    public static HomeFragment newInstance(Address address, boolean isLoad, int position) {

        Bundle args = new Bundle();

        HomeFragment fragment = new HomeFragment();
        args.putBoolean("Load", isLoad);
        args.putSerializable("Address", address);
        args.putInt("IsPageCount", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();

        if (timezone != null) {
            if (!isTimeFormat12h()) {
                sunriseText.setText(DateFormatter.format(weather.getDaily().getData().get(0).getSunriseTime() * 1000, timezoneOffset, "HH:mm"));
                sunsetText.setText(DateFormatter.format(weather.getDaily().getData().get(0).getSunsetTime() * 1000, timezoneOffset, "HH:mm"));
            } else {
                sunriseText.setText(DateFormatter.format(weather.getDaily().getData().get(0).getSunriseTime() * 1000, timezoneOffset, "hh:mm a"));
                sunsetText.setText(DateFormatter.format(weather.getDaily().getData().get(0).getSunsetTime() * 1000, timezoneOffset, "hh:mm a"));
            }
            sunriseTopText.setText(sunriseText.getText().toString().toUpperCase());
            sunsetTopText.setText(sunsetText.getText().toString().toUpperCase());

            // The clock and the hour list also depend on the time format, so both are refreshed
            // here.
            updateClock();
            setupHourlyList();

        }
    }

    /**
     * Switches the page to a new address. An ad slot hides the weather and fills both ad
     * containers; any other address shows the weather layout and starts the stored-data lookup
     * keyed "lat,lng".
     */
    public void setAddress(Address address, boolean isSaveWeather) {
        this.address = address;
        this.shouldSaveWeather = isSaveWeather;
        boolean isAdView = this.address.isAdView();

        List<Address> addressList = Preference.getAddressList(getContext());
        if (addressList != null && addressList.size() > 3) {
            mainActivity.getLockTextView().setVisibility(View.GONE);
        } else {
            mainActivity.getLockTextView().setVisibility(View.VISIBLE);
        }

        // A current-location address without a name gets the localized "current location" text,
        // which is then used as the toolbar title.
        if (this.address.getFormatted_address() == null || this.address.getFormatted_address().isEmpty()) {
            if (this.address.isCurrentAddress) {
                this.address.setFormatted_address(getString(R.string.txt_current_location));
            }
        }

        mainActivity.setToolbarTitle(this.address.getFormatted_address());

        if (isAdView) {
            weatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);

            AdUtils.attachBanner(adsTwoLayout, BannerHolder.mainBannerView);
            AdUtils.attachBanner(nativeHomeLayout, BannerHolder.pageBannerView);

            adScroll.fullScroll(ScrollView.FOCUS_UP);
        } else {
            weatherLayout.setVisibility(View.VISIBLE);
            adsLayout.setVisibility(View.GONE);
            weatherScroll.fullScroll(ScrollView.FOCUS_UP);

            if (address != null && address.getGeometry() != null) {
                String location =
                        this.address.getGeometry().getLocation().getLat() + "," + this.address.getGeometry().getLocation().getLng();

                // Only the newest address lookup may reach updateUI; cancelling the previous one
                // stops its onPostExecute.
                if (addressWeatherTask != null) {
                    addressWeatherTask.cancel(true);
                }

                addressWeatherTask = new AddressWeatherTask(getContext(), location);
                addressWeatherTask.execute("");
            }
        }
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();

        if (isFahrenheitTemperature()) {
            apparentTempText.setText(Math.round(currently.getApparentTemperature()) + "");
            dewPointText.setText(Math.round(currently.getDewPoint()) + "");
            temperatureText.setText(Math.round(currently.getTemperature()) + "");
            minTempText.setText(Math.round(today.getTemperatureMin()) + "");
            maxTempText.setText(Math.round(today.getTemperatureMax()) + "");
            temperatureUnitText.setText("F");

        } else {
            apparentTempText.setText(Math.round(WeatherUtils.toCelsius(currently.getApparentTemperature())) + "");
            dewPointText.setText(Math.round(WeatherUtils.toCelsius(currently.getDewPoint())) + "");
            minTempText.setText(Math.round(WeatherUtils.toCelsius(today.getTemperatureMin())) + "");
            maxTempText.setText(Math.round(WeatherUtils.toCelsius(today.getTemperatureMax())) + "");
            temperatureUnitText.setText("C");

            // Celsius values from 1 to 9 get a leading zero, so 7 shows as "07"; 0, negatives and
            // 10 and above are shown as they are. Fahrenheit gets no padding.
            if (Math.round(WeatherUtils.toCelsius(currently.getTemperature())) < 10 && Math.round(WeatherUtils.toCelsius(currently.getTemperature())) > 0) {
                temperatureText.setText("0" + Math.round(WeatherUtils.toCelsius(currently.getTemperature())));
            } else {
                temperatureText.setText(Math.round(WeatherUtils.toCelsius(currently.getTemperature())) + "");
            }
        }
        // The top of the page, as updateUI fills it.
        tempUnitSymbol.setText("°" + getContext().getString(isFahrenheitTemperature() ? R.string.F : R.string.C));
        // The top values copy the bottom ones just set, plus a degree sign, so both stay in the
        // same unit.
        minTempTopText.setText(minTempText.getText() + "°");
        maxTempTopText.setText(maxTempText.getText() + "°");

        setupHourlyList();
        setupDailyList();
    }

    @Override
    public void updateClock() {
        try {
            if (!isTimeFormat12h()) {
                currentTimeText.setText(DateFormatter.formatNow(timezoneOffset, "HH:mm"));
            } else {
                String amPm = DateFormatter.formatNow(timezoneOffset, "a").replaceAll("\\.", "");
                currentTimeText.setText(DateFormatter.formatNow(timezoneOffset, "hh:mm") + " " + amPm.toUpperCase());
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void onResponse(RequestType type, String response, String key) {
        Log.e(HomeFragment.class.getSimpleName(), "onResponse: " + address.getFormatted_address());

        WeatherUtils.hideLoading();

        swipeRefresh.setRefreshing(false);

        if (type.equals(RequestType.WEATHER_REQUEST)) {
            if (weatherFetchTask != null) {
                weatherFetchTask.cancel(true);
                weatherFetchTask = null;
            }

            weatherFetchTask = new WeatherFetchTask(response);
            weatherFetchTask.execute("");
        }

        super.onResponse(type, response, key);
    }

    /**
     * Applies an entity to the whole page: it stores the entity, offset, timezone and lists in
     * fields, then fills every view. Those fields are what the unit and time-format callbacks,
     * clicks and detail pages read afterwards, so this must run before they can show anything.
     */
    private void updateUI(WeatherEntity weather) {

        if (shouldSaveWeather) {
            PreferenceHelper.saveObjectSPR(weather, "KEY_ADD_DATABASE_WEATHER", getContext());
        }

        if (weather == null) {
            return;
        }

        DebugLog.loge("updateUI");

        this.weather = weather;

        try {
            // offset is in hours, stored in milliseconds
            timezoneOffset = (int) (Float.parseFloat(weather.getOffset()) * (60 * 60 * 1000));
        } catch (NumberFormatException ignored) {
        }

        weatherScroll.fullScroll(ScrollView.FOCUS_UP);
        adScroll.fullScroll(ScrollView.FOCUS_UP);

        currently = weather.getCurrently();
        timezone = weather.getTimezone();

        // For a saved home address the offset is replaced by the device's current one, the raw
        // offset plus DST savings while in daylight time, so 3,600,000 + 3,600,000 = 7,200,000 ms,
        // and that value is stored.
        if (shouldSaveWeather) {
            int actualOffset = (TimeZone.getDefault().getRawOffset());
            if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                actualOffset += TimeZone.getDefault().getDSTSavings();
            }

            if (timezoneOffset != actualOffset) {
                timezoneOffset = actualOffset;
            }

            PreferenceHelper.saveIntSPR("KEY_HOME_ADDRESS_OFFSET", timezoneOffset, getContext());
        }

        // The entity's time is in seconds and is multiplied by 1000 for the formatter.
        dateText.setText(DateFormatter.formatLocalized((currently.getTime() * 1000), timezoneOffset, "EEE", getContext())
                + " " + DateFormatter.formatDate((currently.getTime() * 1000), timezoneOffset, getContext()));

        hourText.setText(DateFormatter.format((currently.getTime() * 1000), timezoneOffset, "HH:mm"));
        // The top clock is first set in 24-hour form; updateClock below rewrites it in the chosen
        // format.
        currentTimeText.setText(DateFormatter.format((currently.getTime() * 1000), timezoneOffset, "HH:mm"));

        summaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), getContext()));
        summaryText.setSelected(true);

        // These lists feed setupHourlyList, setupDailyList and the detail pages, so they must be
        // set before those run.
        hourlyData = weather.getHourly().getData();
        dailyData = weather.getDaily().getData();

        // The first day supplies today's min, max, pressure, sunrise and sunset; an empty daily
        // list throws here.
        today = dailyData.get(0);

        if (!isTimeFormat12h()) {
            String sunriseStr = DateFormatter.format(weather.getDaily().getData().get(0).getSunriseTime() * 1000, timezoneOffset, "HH:mm");
            String sunsetStr = DateFormatter.format(weather.getDaily().getData().get(0).getSunsetTime() * 1000, timezoneOffset, "HH:mm");

            sunriseText.setText(sunriseStr);
            sunsetText.setText(sunsetStr);
            sunriseTopText.setText(sunriseStr);
            sunsetTopText.setText(sunsetStr);


        } else {
            // Dots are stripped from both strings.
            String sunriseStr = DateFormatter.format(weather.getDaily().getData().get(0).getSunriseTime() * 1000, timezoneOffset, "hh:mm a").replaceAll("\\.", "");
            String sunsetStr = DateFormatter.format(weather.getDaily().getData().get(0).getSunsetTime() * 1000, timezoneOffset, "hh:mm a").replaceAll("\\.", "");

            sunriseText.setText(sunriseStr);
            sunsetText.setText(sunsetStr);
            sunriseTopText.setText(sunriseStr.toUpperCase());
            sunsetTopText.setText(sunsetStr.toUpperCase());
        }

        updateClock();

        String temperature_unit;

        // The top values get a degree sign and the bottom values do not; both come from the same
        // rounded temperatures.
        if (isFahrenheitTemperature()) {
            temperature_unit = "°" + getContext().getString(R.string.F);

            temperatureText.setText(Math.round(currently.getTemperature()) + "");
            tempUnitSymbol.setText(temperature_unit);
            minTempTopText.setText(Math.round(today.getTemperatureMin()) + "°");
            maxTempTopText.setText(Math.round(today.getTemperatureMax()) + "°");
            minTempText.setText(Math.round(today.getTemperatureMin()) + "");
            maxTempText.setText(Math.round(today.getTemperatureMax()) + "");
        } else {
            temperature_unit = "°" + getContext().getString(R.string.C);

            temperatureText.setText(Math.round(WeatherUtils.toCelsius(currently.getTemperature())) + "");
            tempUnitSymbol.setText(temperature_unit);
            minTempTopText.setText(Math.round(WeatherUtils.toCelsius(today.getTemperatureMin())) + "°");
            maxTempTopText.setText(Math.round(WeatherUtils.toCelsius(today.getTemperatureMax())) + "°");
            minTempText.setText(Math.round(WeatherUtils.toCelsius(today.getTemperatureMin())) + "");
            maxTempText.setText(Math.round(WeatherUtils.toCelsius(today.getTemperatureMax())) + "");
        }

        // The preference selects the wind unit: 0, the default, goes through mphToKmh, 1 shows the
        // stored speed unconverted with the mph label, and any other value goes through mphToMps.
        int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", getContext(), 0);
        if (windSpeedUnit == 0) {
            windSpeedText.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
            windSpeedText2.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
        } else if (windSpeedUnit == 1) {
            windSpeedText.setText(Math.round((currently.getWindSpeed())) + " " + getContext().getString(R.string.MPH));
            windSpeedText2.setText(Math.round((currently.getWindSpeed())) + " " + getContext().getString(R.string.MPH));
        } else {
            windSpeedText.setText(String.valueOf(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed()))) + " " + getContext().getString(R.string.distance_mpers));
            windSpeedText2.setText(String.valueOf(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed()))) + " " + getContext().getString(R.string.distance_mpers));
        }

        // Cloud cover and humidity are fractions, so 0.63 shows as "63%".
        cloudCoverText.setText(Math.round(currently.getCloudCover() * 100) + "%");
        weatherIcon.setImageResource(WeatherUtils.getIconResource(currently.getIcon()));
        humidityText.setText(Math.round(currently.getHumidity() * 100) + "%");
        humidityBottomText.setText(Math.round(currently.getHumidity() * 100) + "%");
        // The preference selects the pressure unit: 1, the default, is hPa, 0 mmHg, 2 atm and 3
        // mbar; any other value leaves the previous text in place.
        int unit = PreferenceHelper.getIntSPR("key_pressure_unit", getContext(), 1);
        if (unit == 0) {
            pressureText.setText(WeatherUtils.formatPressure(WeatherUtils.hpaToMmHg(today.getPressure())) + " " + getContext().getString(R.string.mmhg_str));
        } else if (unit == 1) {
            pressureText.setText(WeatherUtils.formatPressure(today.getPressure()) + " " + getContext().getString(R.string.hpa_str));
        } else if (unit == 2) {
            pressureText.setText(WeatherUtils.hpaToAtm(today.getPressure()) + " " + getContext().getString(R.string.atm_str));
        } else if (unit == 3) {
            pressureText.setText(WeatherUtils.hpaToMbar(today.getPressure()) + " " + getContext().getString(R.string.mbar_str));
        }

        if (isFahrenheitTemperature()) {
            apparentTempText.setText(Math.round(currently.getApparentTemperature()) + "");
            dewPointText.setText(Math.round(currently.getDewPoint()) + "");
        } else {
            apparentTempText.setText(Math.round(WeatherUtils.toCelsius(currently.getApparentTemperature())) + "");
            dewPointText.setText(String.valueOf(Math.round(WeatherUtils.toCelsius(currently.getDewPoint()))));
        }

        int precipUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", getContext(), 0);

        // For the mm unit, DecimalFormat keeps up to six decimals and drops trailing zeros, so
        // 0.254 shows as "0.254" and 0 as "0"; for inches, "%.4f" always gives four decimals in
        // the default locale, so 0.01 shows as "0.0100".
        if (precipUnit == 0) {
            java.text.DecimalFormat decimalFormat = new java.text.DecimalFormat("#.######");
            String formattedMm = decimalFormat.format(WeatherUtils.inchToMm(currently.getPrecipIntensity()));
            precipText.setText(formattedMm + " " + getContext().getString(R.string.mm_str));
        } else {
            precipText.setText(String.format("%.4f", currently.getPrecipIntensity()) + getContext().getString(R.string.inch_str));
        }

        precipProbabilityText.setText(Math.round(currently.getPrecipProbability() * 100) + "%");
        uvText.setText(currently.getUvIndex() + "");

        // The label is looked up on each call rather than in bindViews.
        precipProbabilityLabel = rootView.findViewById(R.id.lbPreciProbability);

        try {
            // Only a type of "snow", in any case, gets the snow label; a null or any other type
            // gets the rain label, and an exception falls back to the generic probability string.
            if (currently.getPrecipType() != null && currently.getPrecipType().toLowerCase().equals("snow")) {

                precipProbabilityLabel.setText(chanceSnowLabel);

            } else {
                precipProbabilityLabel.setText(chanceRainLabel);
            }
        } catch (Exception e) {

            if (precipProbabilityLabel != null) {
                precipProbabilityLabel.setText(R.string.precip_probability_str);
            }

        }

        // Both lists are rebuilt only after hourlyData, dailyData and timezone hold the new
        // entity.
        setupHourlyList();
        setupDailyList();

        windDirectionText.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), getContext()));

        precipTypeIcon.setImageResource(WeatherUtils.getIconResource(currently.getIcon()));
        mainActivity.setBackgroundRes(WeatherUtils.getBackgroundRes(currently.getIcon()));

        // setOnTouchListener keeps only the last listener, so after this runs a touch on the
        // weather scroll view asks the refresh layout not to intercept.
        weatherScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        weatherScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        weatherScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (weatherScroll.getScrollY() == 0) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }
            }
        });

        // Sun position between sunrise and sunset, in percent
        DataDay dailyEntity = dailyData.get(0);
        // Sunrise 1000, sunset 44200 and a current time of 11800 give (10800 × 100) / 43200 = 25
        // percent; a zero-length day leaves 0.
        int totalRuntime = (int) (dailyEntity.getSunsetTime() - dailyEntity.getSunriseTime());
        long currentRuntime = weather.getCurrently().getTime();
        int percentDay = 0;
        if (totalRuntime != 0) {
            percentDay = (int) (((currentRuntime - dailyEntity.getSunriseTime()) * 100) / totalRuntime);
        }

        sunProgress.setMax(100);

        // Values outside 0 to 100, that is, before sunrise or after sunset, are clamped to the
        // nearest end of the arc.
        if (percentDay >= 0 && percentDay <= 100) {
            sunProgress.setProgress(percentDay);
        } else {
            if (percentDay > 100) {
                sunProgress.setProgress(100);
            }
            if (percentDay < 0) {
                sunProgress.setProgress(0);
            }
        }

        // The radar starts only on pages below index 4, when none has been started or finished,
        // and when the device has not disabled it.
        if (pageIndex < 4) {
            if (!radarPageFinished && !radarPageLoading) {
                try {
                    if (!radarMapDisabled) {
                        showRadarMap();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The daily bar chart is rebuilt with a new adapter on each call, and from Android N on it is
     * given the same 56 dp per day minimum width as the daily list so the two rows line up.
     */
    public void showDailyBars(ArrayList<BarChartItem> dayArray) {
        BarChartAdapter adapter = new BarChartAdapter(getContext(), dayArray);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        dailyChartRecycler.setLayoutManager(layoutManager);
        dailyChartRecycler.setItemAnimator(new DefaultItemAnimator());
        dailyChartRecycler.setAdapter(adapter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int totalItemWidth = dailyData.size() * (UtilsLib.convertDPtoPixel(getContext(), 56));
            dailyChartRecycler.setMinimumWidth(totalItemWidth);
        }
    }

    /**
     * Fits the y axis to the values with 2 above the highest and 5 below the lowest, so [18, 25,
     * 21] gives an axis from 13 to 27; an empty list leaves the axis as it is.
     */
    private void setAxisRange(ArrayList<Integer> values, YAxis yAxis) {
        ArrayList<Integer> sortedValues = new ArrayList<>(values);
        Collections.sort(sortedValues);

        if (!sortedValues.isEmpty()) {
            float offset = 2;
            yAxis.setAxisMaximum(sortedValues.get(sortedValues.size() - 1) + offset);
            yAxis.setAxisMinimum(sortedValues.get(0) - offset - 3);
        }
    }

    @Override
    public void onDistanceUnitChanged() {
        super.onDistanceUnitChanged();

        int precipUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", getContext(), 0);

        if (precipUnit == 0) {
            java.text.DecimalFormat decimalFormat = new java.text.DecimalFormat("#.######");
            String formattedMm = decimalFormat.format(WeatherUtils.inchToMm(currently.getPrecipIntensity()));
            precipText.setText(formattedMm + " " + getContext().getString(R.string.mm_str));
        } else {
            precipText.setText(currently.getPrecipIntensity() + getContext().getString(R.string.inch_str));

        }

        int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", getContext(), 0);
        if (windSpeedUnit == 0) {
            windSpeedText.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
            windSpeedText2.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
        } else if (windSpeedUnit == 1) {
            windSpeedText.setText(Math.round((currently.getWindSpeed())) + " " + getContext().getString(R.string.MPH));
            windSpeedText2.setText(Math.round((currently.getWindSpeed())) + " " + getContext().getString(R.string.MPH));
        } else {
            windSpeedText.setText(String.valueOf(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed()))) + " " + getContext().getString(R.string.distance_mpers));
            windSpeedText2.setText(String.valueOf(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed()))) + " " + getContext().getString(R.string.distance_mpers));
        }
    }

    @Override
    public void onError(RequestType type, int errorCode, String errorMessage) {
        WeatherUtils.hideLoading();
        swipeRefresh.setRefreshing(false);

        Log.e(HomeFragment.class.getSimpleName(), "onError: " + address.getFormatted_address());

        if (type.equals(RequestType.WEATHER_REQUEST)) {
            weatherRequester.setRequestPending(false);
            mainActivity.setLocationClickable(true);
            if (errorCode != -101) {
                mainActivity.setBackgroundRes(R.drawable.bg1);
            }

            swipeRefresh.setRefreshing(false);
            if (!errorMessage.isEmpty()) {
                showToast(errorMessage);
            }
        }
        super.onError(type, errorCode, errorMessage);
    }

    @Override
    public void onItemClick(View v, boolean isShowExtend) {
        switch (v.getId()) {
            case R.id.ll_hour:
                mainActivity.forecastFragment = new ForecastFragment();
                Bundle hourlyArgs = new Bundle();
                hourlyArgs.putSerializable("KEY_HOURLY", hourlyData);
                hourlyArgs.putString("KEY_TIMEZONE", timezone);
                hourlyArgs.putInt("KEY_OFFSET", timezoneOffset);
                hourlyArgs.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainActivity.forecastFragment.setArguments(hourlyArgs);

                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.showFragment(mainActivity.forecastFragment, true);
                break;

            case R.id.ll_day:
                mainActivity.weatherPageFragment = new WeatherPageFragment();

                Bundle dailyArgs = new Bundle();
                dailyArgs.putSerializable("KEY_DAY", dailyData);
                dailyArgs.putString("KEY_TIMEZONE", timezone);
                dailyArgs.putInt("KEY_OFFSET", timezoneOffset);
                dailyArgs.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainActivity.weatherPageFragment.setArguments(dailyArgs);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.showFragment(mainActivity.weatherPageFragment, true);
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(View v, int position, boolean flag) {
        if (v.getId() == R.id.rl_day_of_week) {
            try {
                if (weather != null) {
                    String addressName = address.getFormatted_address();
                    double lat = address.getGeometry().getLocation().getLat();
                    double lng = address.getGeometry().getLocation().getLng();
                    long dayTime = weather.getDaily().getData().get(position).getTime();
                    mainActivity.hourlyForecastFragment = HourlyForecastFragment.newInstance(addressName, timezone, lat, lng, dayTime);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.hourlyForecastFragment, true);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }

        }
    }

    @Override
    public void onItemTouch(View v, int position) {
        switch (v.getId()) {
            case R.id.ll_day:
                mainActivity.getViewPager().requestDisallowInterceptTouchEvent(true);
                break;

            case R.id.ll_hour:
                mainActivity.getViewPager().requestDisallowInterceptTouchEvent(true);
                break;

            default:
                break;
        }
    }

    /**
     * Parses a weather response off the main thread, stamps it with the address name and current
     * time, saves it under the address's "lat,lng" key and notifies that the weather changed; the
     * UI is updated only in onPostExecute, on the main thread.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, Boolean> {
        private WeatherEntity weather = null;
        private String response;

        WeatherFetchTask(String response) {
            this.response = response;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // The constructor argument holds the raw response body; the local location below is
            // a separate lat,lng key.
            weather = WeatherUtils.parseWeather(response);

            if (weather != null) {
                weather.setAddressFormatted(address.getFormatted_address());
                // This timestamp is what the 15-minute check in RadarLocationTask and the
                // 30-minute check in AddressWeatherTask measure against.
                weather.setUpdatedTime(System.currentTimeMillis());

                if (address != null) {
                    try {
                        String location =
                                address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();

                        // A failed save is only logged, and the parsed data is still shown.
                        ApplicationModules.getInstants().saveWeatherData(getContext(), location, weather);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                WeatherUtils.notifyWeatherUpdated(getContext());
            }

            // The result is always true, so onPostExecute tests the parsed entity instead of the
            // flag.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isRefresh) {
            if (weather != null) {
                updateUI(weather);
            }

            // The spinner stops and the location control becomes clickable again even when parsing
            // produced nothing.
            swipeRefresh.setRefreshing(false);
            mainActivity.setLocationClickable(true);
        }
    }

    /**
     * Reads stored weather for a "lat,lng" key in the background, then either requests fresh data
     * or applies the stored data.
     */
    private class RadarLocationTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String locationKey;
        double lng;
        double lat;

        public RadarLocationTask(Context context, String locationKey, double lng, double lat) {
            this.context = context;
            this.locationKey = locationKey;
            this.lng = lng;
            this.lat = lat;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            return ApplicationModules.getInstants().getWeatherData(context, locationKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // Stored data is reused when present and less than 15 minutes (900,000 ms) old;
            // missing or older data triggers a network request, or, offline, the default
            // background and a toast.
            if (weatherEntity == null || (System.currentTimeMillis() - weatherEntity.getUpdatedTime()) >= 15 * 60 * 1000) {
                if (WeatherUtils.isNetworkAvailable(context)) {
                    WeatherUtils.showLoading(context, context.getString(R.string.alert_loading_data));

                    // The response comes back through onResponse or onError, which hide the
                    // loading dialog shown just above.
                    weatherRequester.requestWeatherCached15Min(lat, lng, 0);

                } else {

                    mainActivity.setBackgroundRes(R.drawable.bg1);
                    swipeRefresh.setRefreshing(false);
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));

                }
            } else {
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));

                // Stored data is applied only if the page has shown nothing yet; an already filled
                // page keeps its data, and only the spinner stops.
                if (HomeFragment.this.weather == null) {
                    updateUI(weatherEntity);
                }

                swipeRefresh.setRefreshing(false);
                mainActivity.setLocationClickable(true);
            }
        }
    }

    /**
     * Runs the stored-data lookup for setAddress and decides between showing the stored data
     * directly and going through the 15-minute path in loadRadarWeather.
     */
    private class AddressWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private String locationKey;

        public AddressWeatherTask(Context context, String locationKey) {
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            return ApplicationModules.getInstants().getWeatherData(getContext(), locationKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            if (weatherEntity != null) {
                // The background switches to the stored weather at once, before any refresh
                // finishes.
                mainActivity.setBackgroundRes(WeatherUtils.getBackgroundRes(weatherEntity.getCurrently().getIcon()));

                long timeDiff = System.currentTimeMillis() - weatherEntity.getUpdatedTime();
                // Data up to 30 minutes old is shown directly. Older data goes through
                // loadRadarWeather; for example, data 40 minutes old is also past the 15-minute
                // limit there, so it is fetched again. With no stored data the same path ends in a
                // network request.
                if (timeDiff > 30 * 60 * 1000) {
                    loadRadarWeather();
                } else {
                    updateUI(weatherEntity);
                }
            } else {
                loadRadarWeather();
            }
        }
    }
}
