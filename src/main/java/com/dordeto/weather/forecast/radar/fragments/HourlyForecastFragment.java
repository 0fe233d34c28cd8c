/*
 * Shows the hourly forecast for one place. newInstance packs the address, timezone, coordinates
 * and time into arguments; onCreate unpacks them and builds a WeatherFetcher with this fragment as
 * its callback; onCreateView inflates the layout and calls loadWeather. loadWeather binds cached
 * data if there is any, and otherwise requests it over the network. onResponse parses the reply,
 * binds it and caches it. bindWeather fills a vertical ListView and adds a header that holds a
 * horizontal hour strip and a LineChart, both fed the same hourlyList, so chart point i matches
 * strip item i.
 */
package com.dordeto.weather.forecast.radar.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordeto.weather.forecast.radar.MainActivity;
import com.dordeto.weather.forecast.radar.adapter.HourAdapter;
import com.dordeto.weather.forecast.radar.adapter.HourlyWeatherAdapter;
import com.dordeto.weather.forecast.radar.database.ApplicationModules;
import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.dordeto.weather.forecast.radar.utils.AdUtils;
import com.dordeto.weather.forecast.radar.utils.DateFormatter;
import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.dordeto.weather.forecast.radar.models.weather.DataHour;
import com.dordeto.weather.forecast.radar.models.weather.WeatherEntity;
import com.dordeto.weather.forecast.radar.network.WeatherFetcher;
import com.dordeto.weather.forecast.radar.network.RequestType;
import com.dordeto.weather.forecast.radar.pro.R;
import com.dordeto.weather.forecast.radar.weather.BannerHolder;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Inherits the preference-backed unit flags and the listener registration done in
 * BaseWeatherFragment's onCreate and onDestroy.
 */
public class HourlyForecastFragment extends BaseWeatherFragment {
    private String addressName;
    private double latitude, longitude;
    /**
     * Given in seconds: it is the key for the cache lookup and the request, and it is multiplied
     * by 1000 before formatting.
     */
    private long time;
    private WeatherFetcher hourlyRequest;
    /**
     * Adapter for the vertical ListView of hour rows. A new one is created on every bindWeather.
     */
    private HourlyWeatherAdapter dailyAdapter;
    private ListView listView;
    /**
     * One list instance shared by both adapters. updateHourlyList refills it in place instead of
     * replacing it, so every holder sees the new rows.
     */
    private ArrayList<DataHour> hourlyList = new ArrayList<>();
    private HourAdapter hourlyAdapter;
    /**
     * Milliseconds. The entity's offset in hours is multiplied by 3,600,000, so "5.5" becomes
     * 19,800,000. It stays unchanged if the offset cannot be parsed.
     */
    private int timeOffset = 0;

    private Toolbar toolbar;
    private TextView addressNameView, timeView;
    private RelativeLayout backgroundLayout;
    private View rootView;

    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    /**
     * Makes sure the header time text is written only on the first bind.
     */
    private boolean timeSet = false;
    private View progressBar;
    private LinearLayout bannerLayout;

    /**
     * The bundle keys here must match those read in onCreate. The presence of "address_name"
     * decides whether the fragment sets itself up at all.
     */
    public static HourlyForecastFragment newInstance(String addressName, String timezoneId, double latitude, double longitude,
                                                     long time) {
        Bundle bundle = new Bundle();
        DebugLog.loge("address_name: " + addressName);
        bundle.putString("address_name", addressName);
        bundle.putString("timeZone", timezoneId);
        bundle.putDouble("latitude", latitude);
        bundle.putDouble("longitude", longitude);
        bundle.putLong("time", time);

        HourlyForecastFragment fragment = new HourlyForecastFragment();
        fragment.setArguments(bundle);
        return fragment;

    }

    /**
     * 0 for an empty array, as for an empty hour list.
     */
    private float minValue(float[] values) {
        // Starts from the first element and keeps the smallest; for {20, 18, 22} it returns 18.
        float min = values.length == 0 ? 0 : values[0];
        for (int i = 0; i < values.length; i++) {
            if (values[i] <= min) {
                min = values[i];

            }
        }
        return min;
    }

    /**
     * Requires rootView to be inflated already. It casts the current context to AppCompatActivity
     * and installs the toolbar as the support action bar, with the up arrow and title shown.
     */
    private void initViews() {
        progressBar = rootView.findViewById(R.id.progressBar);
        toolbar = rootView.findViewById(R.id.toolbar_hourly);
        addressNameView = rootView.findViewById(R.id.tv_address_name);
        timeView = rootView.findViewById(R.id.tv_hourly_time);
        listView = rootView.findViewById(R.id.lvHour);

        bannerLayout = rootView.findViewById(R.id.ll_banner_bottom);
        applyBannerAd();
        // The spinner stays visible until loadWeather, onResponse or onError hides it.
        progressBar.setVisibility(View.VISIBLE);

        addressNameView.setText(addressName);
        timeView.setText(getContext().getString(R.string.title_hourly_weather));
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    /**
     * Tries the cache first, keyed by time. Without cached data and without a network, it shows a
     * toast, hides the spinner and leaves the list empty.
     */
    public void loadWeather() {
        WeatherEntity data = ApplicationModules.getInstants().getHourlyWeatherData(getContext(), time);
        if (data != null) {
            progressBar.setVisibility(View.GONE);
            bindWeather(data);
        } else {
            if (UtilsLib.isNetworkConnect(getContext())) {
                // hourlyRequest exists here because onCreateView only reaches loadWeather when
                // addressName was set, and the fetcher is created in the same branch of onCreate.
                // The result arrives in onResponse or onError.
                hourlyRequest.requestWeatherHourly(latitude, longitude, time);
            } else {
                UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
                progressBar.setVisibility(View.GONE);

            }
        }
    }

    public void applyBannerAd() {
        // Places the shared BannerHolder.mainBannerView into this fragment's bottom layout.
        AdUtils.attachBanner(bannerLayout, BannerHolder.mainBannerView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments or the address key, every field keeps its default and no fetcher is
        // created. onCreateView then falls back to the base view.
        if (args == null || !args.containsKey("address_name")) {
            return;
        }
        addressName = args.getString("address_name");
        String timezoneId = args.getString("timeZone");
        latitude = args.getDouble("latitude");
        longitude = args.getDouble("longitude");
        time = args.getLong("time");
        hourlyRequest = new WeatherFetcher(this);
        DebugLog.loge("address_name: " + addressName);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to Fragment's own view, so none of the views below are set up and loadWeather
        // is not called.
        if (addressName == null)
            return super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);

        backgroundLayout = rootView.findViewById(R.id.relHourly);

        if (this.getActivity() != null) {
            // The background is replaced only when the auto-change preference is on (default true)
            // and the host, cast to MainActivity, reports a resource id other than 0.
            if (preferenceHelper.getBooleanSPR("key_auto_change_bg", this.getActivity(), true)) {
                if (((MainActivity) this.getActivity()).getBackgroundResId() != 0) {
                    backgroundLayout.setBackgroundResource(((MainActivity) this.getActivity()).getBackgroundResId());
                }
            }
        }
        initViews();

        // Must come after initViews, because loadWeather uses progressBar and the views that
        // bindWeather fills.
        loadWeather();
        return rootView;

    }

    /**
     * Builds two series, both shifted down by the maximum of yVals1: set1 comes from yVals1 (the
     * flat minimum line) and set2 from values (the temperatures). For temperatures {20, 22, 18},
     * yVals1 is {18, 18, 18}, set1 becomes {0, 0, 0} and set2 becomes {2, 4, 0}.
     */
    private void setChartData(Context context, LineChart chart, float[] values, float[] yVals1) {
        final Map<Float, Float> firstValueMap = new HashMap<>();
        final Map<Float, Float> secondValueMap = new HashMap<>();

        ArrayList<Entry> temp = new ArrayList<>();
        float[] tempNegative = subtractValue(yVals1, maxValue(yVals1));
        float[] tempNegativeValue = subtractValue(values, maxValue(yVals1));
        for (int i = 0; i < tempNegative.length; i++) {
            // Maps each shifted value back to its original degrees for the label formatter.
            // Because every value is shifted by the same amount, equal keys always belong to equal
            // originals, so overwriting a key loses nothing.
            firstValueMap.put(tempNegative[i], yVals1[i]);
            temp.add(new Entry(i, tempNegative[i]));
        }

        ArrayList<Entry> values1 = new ArrayList<>();

        for (int i = 0; i < tempNegativeValue.length; i++) {
            secondValueMap.put(tempNegativeValue[i], values[i]);
            values1.add(new Entry(i, tempNegativeValue[i]));
        }

        // If the chart already has data, the entries of its first two data sets are replaced in
        // place and both the data and the chart are notified. Otherwise both sets are built from
        // scratch.
        if (chart.getData() != null &&
                chart.getData().getDataSetCount() > 0) {
            @SuppressWarnings("unchecked")
            DataSet set1 = (LineDataSet) chart.getData().getDataSetByIndex(0);
            @SuppressWarnings("unchecked")
            DataSet set2 = (LineDataSet) chart.getData().getDataSetByIndex(1);
            set1.setValues(temp);
            set2.setValues(values1);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {


            // create a dataset and give it a type
            LineDataSet set1 = new LineDataSet(temp, "DataSet 1");
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setColor(ColorTemplate.getHoloBlue());
            set1.setCircleColor(Color.WHITE);
            set1.setLineWidth(1f);
            set1.setCircleRadius(3f);
            set1.setFillAlpha(65);
            set1.setFillColor(ColorTemplate.getHoloBlue());
            set1.setHighLightColor(Color.rgb(244, 117, 117));
            set1.setDrawCircleHole(false);
            // set1 draws no circles, value labels or highlight, so only its line and, later, its
            // fill appear.
            set1.setDrawCircles(false);
            set1.setDrawValues(false);
            set1.setHighlightEnabled(false);
            set1.setValueFormatter(new IValueFormatter() {

                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    try {
                        // A shifted value of 4 looks up 22 and becomes "22°". A missing key gives
                        // null, intValue throws, and the catch returns an empty label.
                        return firstValueMap.get(value).intValue() + "°";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return "";
                }
            });


            // create a dataset and give it a type
            LineDataSet set2 = new LineDataSet(values1, "DataSet 2");
            set2.setAxisDependency(YAxis.AxisDependency.LEFT);
            // The temperature line. It keeps its circles, and its labels come from secondValueMap.
            set2.setColor(Color.YELLOW);
            set2.setCircleColor(Color.WHITE);
            set2.setLineWidth(0.5f);
            set2.setCircleRadius(3f);
            set2.setFillAlpha(65);
            set2.setFillColor(ColorTemplate.getHoloBlue());
            set2.setDrawCircleHole(false);
            set2.setHighLightColor(Color.rgb(244, 117, 117));
            set2.setValueFormatter(new IValueFormatter() {

                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    try {
                        return secondValueMap.get(value).intValue() + "°";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return "";
                }
            });

            // create a data object with the data sets
            LineData data = new LineData(set1, set2);
            data.setValueTextColor(Color.WHITE);
            // The label size of 6dp is converted to pixels for this device.
            data.setValueTextSize((float) UtilsLib.convertDPtoPixel(context, 6));

            // set data
            chart.setData(data);
        }

    }

    /**
     * A null list leaves the previous rows in place. Otherwise the list is cleared and refilled,
     * so the same object stays shared with the adapters.
     */
    private void updateHourlyList(List<DataHour> data_hour) {
        if (data_hour != null) {
            hourlyList.clear();
            hourlyList.addAll(data_hour);
        }
    }

    public void bindWeather(final WeatherEntity weatherEntity) {
        if (weatherEntity == null)
            return;
        try {
            // "-7" gives -25,200,000 ms. If parsing fails, the previous timeOffset, initially 0,
            // is kept.
            this.timeOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
        } catch (NumberFormatException e) {
        }

        if (!timeSet) {
            // Converts seconds to milliseconds and applies the place's offset.
            timeView.setText(DateFormatter.formatTime(time * 1000, timeOffset, getContext()));
            timeSet = true;
        }


        List<DataHour> data_hour = weatherEntity.getHourly().getData();

        updateHourlyList(data_hour);
        String timeZone = weatherEntity.getTimezone();
        // The unit flags are read at this moment, so the rows reflect the preferences in force
        // when the data is bound.
        dailyAdapter = new HourlyWeatherAdapter(getActivity(), hourlyList, weatherEntity.getTimezone(), timeOffset, isFahrenheitTemperature(), isKmDistance(), isTimeFormat12h());
        listView.setAdapter(dailyAdapter);
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.layout_line_chart_hourly, null, false);
        // The header is inflated without a parent and sits above the rows. It carries the hour
        // strip and the chart.
        listView.addHeaderView(header);
        RecyclerView rvHour = header.findViewById(R.id.rvHour);
        LineChart chart = header.findViewById(R.id.chart_hour);
        LinearLayout chartWrapper = header.findViewById(R.id.chart_hour_wrapper);
        ArrayList<DataHour> listDataHour = new ArrayList<>();
        for (int i = 0; i < 24 && i < hourlyList.size(); i++) {
            listDataHour.add(hourlyList.get(i));
        }

        // Both the strip and the chart receive the full hourlyList, which keeps chart point
        // indices aligned with strip items.
        setupHourlyViews(getActivity(), chart, chartWrapper, rvHour, hourlyList, timeOffset, isFahrenheitTemperature(), isTimeFormat12h());
        dailyAdapter.notifyDataSetChanged();

        // With no hours, the list is hidden and MainActivity is asked to switch to the
        // search-location background.
        if (hourlyList.size() == 0) {
            listView.setVisibility(View.GONE);
            mainActivity.setBackgroundAndHideViews(R.drawable.bg_search_location);
        } else {
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResponse(RequestType requestType, String response, String cacheKey) {
        super.onResponse(requestType, response, cacheKey);

        // The spinner is hidden for a response of any request type, before its type is checked.
        progressBar.setVisibility(View.GONE);
        if (requestType.equals(RequestType.WEATHER_REQUEST_HOURLY)) {
            // Clears the fetcher's pending flag so that later requests can go out.
            hourlyRequest.setRequestPending(false);
            WeatherEntity weatherEntity = WeatherUtils.parseWeather(response);
            if (weatherEntity != null)
                try {
                    // Only entities with a currently block are bound and cached. Exceptions from
                    // binding or saving are logged and swallowed.
                    if (weatherEntity.getCurrently() != null) {
                        bindWeather(weatherEntity);
                        // Cached under the fetcher's cacheKey, after binding, so a failed bind
                        // skips the save.
                        ApplicationModules.getInstants().saveHourlyWeatherData(getContext(), cacheKey, weatherEntity);

                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
        }
    }

    @Override
    public void onError(RequestType requestType, int responseCode, String message) {
        super.onError(requestType, responseCode, message);
        // An error only hides the spinner; any rows already shown stay.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The strip is set up before the chart, whose width setupChart derives from measuring rvHour.
     */
    private void setupHourlyViews(Activity activity, LineChart lineChart, LinearLayout chartWrapper,
                                  RecyclerView rvHour, ArrayList<DataHour> hourlyList, int timeOffset, boolean fahrenheit, boolean isTimeFormat12H) {
        setupHourlyList(activity, rvHour, hourlyList, timeOffset, fahrenheit, isTimeFormat12H);
        setupChartValues(activity, lineChart, rvHour, chartWrapper, hourlyList, fahrenheit);
    }

    private void setupHourlyList(Context context, RecyclerView rvHour, ArrayList<DataHour> hourlyList, int timeOffset, boolean isFahrenheit, boolean isTimeFormat12H) {
        hourlyAdapter = new HourAdapter(context, hourlyList, timeOffset, isFahrenheit, isTimeFormat12H, null, null, true);
        // A horizontal, non-reversed layout, so hours scroll left to right in list order.
        rvHour.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        rvHour.setItemAnimator(new DefaultItemAnimator());
        rvHour.setAdapter(hourlyAdapter);
        hourlyAdapter.notifyDataSetChanged();
    }

    private void setupChartValues(Activity activity, LineChart lineChart, RecyclerView rvHour, LinearLayout chartWrapper, ArrayList<DataHour> hourlyList, boolean isFahrenheit) {
        // Both arrays have one slot per hour, so they share the chart's x indices.
        float[] tempOnGraph = new float[hourlyList.size()];
        float[] tempNegativeOnGraph = new float[hourlyList.size()];
        if (isFahrenheit) {
            for (int hr = 0; hr < hourlyList.size(); hr++) {
                // The Fahrenheit branch plots the stored temperature rounded, while the other
                // branch converts it with WeatherUtils.toCelsius first. Either way the points are
                // whole numbers.
                tempOnGraph[hr] = Math.round((hourlyList.get(hr).getTemperature()));
            }

            for (int i = 0; i < tempOnGraph.length; i++) {
                // Fills every slot with the same minimum, giving a flat line; {20, 22, 18} gives
                // {18, 18, 18}.
                tempNegativeOnGraph[i] = minValue(tempOnGraph);
            }

        } else {
            for (int hr = 0; hr < hourlyList.size(); hr++) {
                tempOnGraph[hr] = Math.round(WeatherUtils.toCelsius(hourlyList.get(hr).getTemperature()));
            }
            for (int i = 0; i < tempOnGraph.length; i++) {
                tempNegativeOnGraph[i] = minValue(tempOnGraph);
            }
        }

        setupChart(activity, lineChart, rvHour, chartWrapper, tempOnGraph, tempNegativeOnGraph);
        lineChart.setVisibility(View.VISIBLE);

    }


    private void setupChart(Activity activity, final LineChart chart, final RecyclerView rvHourly, LinearLayout wrapper, float[] values, float[] values1) {
        // no description text
        chart.getDescription().setEnabled(false);

        // enable touch gestures
        chart.setTouchEnabled(true);
        chart.setDragDecelerationFrictionCoef(0.9f);

        // enable scaling and dragging
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setDrawGridBackground(false);
        chart.setHighlightPerDragEnabled(true);
        chart.setPinchZoom(true);

        // get the legend
        Legend l = chart.getLegend();

        // modify the legend ...
        l.setForm(Legend.LegendForm.CIRCLE);
        l.setTextSize(11f);
        l.setTextColor(Color.WHITE);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        // The legend is disabled, so the styling above has no visible effect.
        l.setEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setTextSize(11f);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setDrawGridLines(true);
        xAxis.setDrawAxisLine(true);
        xAxis.setEnabled(false);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextColor(ColorTemplate.getHoloBlue());
        // The range is in shifted units. For temperatures {20, 22, 18} and minimum 18, the maximum
        // is 22-18+1 = 5 and the minimum is 0-1 = -1, which leaves one unit of padding around
        // points that run from 0 to 4.
        leftAxis.setAxisMaximum(maxValue(subtractValue(values, maxValue(values1))) + 1);
        leftAxis.setAxisMinimum(minValue(subtractValue(values1, maxValue(values1))) - 1);
        leftAxis.setDrawGridLines(false);
        leftAxis.setGranularityEnabled(true);
        leftAxis.setEnabled(false);

        YAxis rightAxis = chart.getAxisRight();

        rightAxis.setTextColor(Color.RED);
        // Both data sets depend on the left axis, so these right-axis limits do not affect where
        // points are drawn.
        rightAxis.setAxisMaximum(50f);
        rightAxis.setAxisMinimum(-10f);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawZeroLine(false);
        rightAxis.setGranularityEnabled(false);
        rightAxis.setEnabled(false);

        // Inflated without a parent, only so its natural width can be measured.
        final View hourItem = inflateView(activity, R.layout.item_hour_view);

        int width = 0;
        try {
            // If the dimension lookup fails, width stays 0 and the padding and width below ignore
            // it.
            width = (int) activity.getResources().getDimension(com.intuit.sdp.R.dimen._13sdp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An hour item 100px wide with width 20 gives a left padding of 30 and a right padding of
        // 50, which offsets the chart by about half an item at each end.
        wrapper.setPadding(measureWidth(hourItem) / 2 - width, 0, measureWidth(hourItem) / 2, 0);
        // Natural strip width minus one item plus twice width. With 24 items of 100px and width
        // 20, this is 2400-100+40 = 2340.
        chart.setMinimumWidth(measureWidth(rvHourly) -
                measureWidth(hourItem) + width * 2);

        try {
            chart.setMinimumHeight((int) activity.getResources().getDimension(com.intuit.sdp.R.dimen._60sdp));
        } catch (Exception e) {
            e.printStackTrace();
        }
        chart.setDrawBorders(false);

        // These settings replace the earlier touch settings. In the end pinch zoom, double-tap
        // zoom and X and Y scaling are all off.
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setScaleEnabled(true);
        chart.setScaleYEnabled(false);
        chart.setScaleXEnabled(false);

        chart.invalidate();

        // Data is attached only after the axes are configured. setChartDataSets then styles every
        // set.
        setChartDataSets(activity, chart, values, values1);
    }

    private float maxValue(float[] values) {
        // Mirrors minValue: an empty array gives 0, otherwise the largest element; {20, 22, 18}
        // gives 22.
        float max = values.length == 0 ? 0 : values[0];
        for (int i = 0; i < values.length; i++) {
            if (values[i] >= max) {
                max = values[i];

            }
        }
        return max;
    }

    private float[] subtractValue(float[] values, float maxValue) {
        // Returns a new array and leaves the input untouched; {20, 22, 18} minus 18 gives {2, 4,
        // 0}.
        float[] temp = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            temp[i] = values[i] - maxValue;
        }
        return temp;
    }


    private void setChartDataSets(Context context, LineChart chart, float[] values, float[] yVals1) {
        setChartData(context, chart, values, yVals1);
        // Runs after setChartData has attached data. It turns off highlighting and makes every set
        // linear and filled.
        chart.getData().setHighlightEnabled(false);
        for (Object item : chart.getData().getDataSets()) {
            LineDataSet dataSet = (LineDataSet) item;
            dataSet.setMode(LineDataSet.Mode.LINEAR);
            dataSet.setDrawFilled(true);
        }
    }

    private View inflateView(Context context, int layoutId) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null root means the layout's root LayoutParams are not applied.
        return inflater.inflate(layoutId, null);
    }

    private int measureWidth(View view) {
        // Measures with UNSPECIFIED in both directions and returns the width the view asks for
        // with no limit.
        view.measure(View.MeasureSpec
                        .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec
                        .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredWidth();
    }
}
