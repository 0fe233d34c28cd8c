/*
 * Feeds a list view with one row per hourly forecast entry, turning each DataHour into text and a
 * weather icon. The constructor fixes the temperature scale, clock format and offset for the
 * adapter's lifetime. Wind, precipitation and pressure units are read from preferences through
 * PreferenceHelper on every getView call, so a changed setting shows once rows are bound again.
 * getView inflates a row only when no recycled view is passed in, caches the row's child views in
 * an HourlyViewHolder kept as the view's tag, and then fills each field from the entry at that
 * position.
 */
package com.dordeto.weather.forecast.radar.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.dordeto.weather.forecast.radar.fragments.HomeFragment;
import com.dordeto.weather.forecast.radar.utils.DateFormatter;
import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.dordeto.weather.forecast.radar.models.weather.DataHour;
import com.dordeto.weather.forecast.radar.pro.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class HourlyWeatherAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Held by reference, not copied, so getCount and getItem reflect any later changes the caller
     * makes to this list.
     */
    private ArrayList<DataHour> hours;
    /**
     * Passed unchanged to every DateFormatter call, for both the time and the date text.
     */
    private int utcOffset = 0;
    private boolean useFahrenheit, use12HourClock;

    public HourlyWeatherAdapter(Activity activity, ArrayList<DataHour> hours, String timeZone, int utcOffset, boolean useFahrenheit, boolean isMetric, boolean use12HourClock) {
        this.activity = activity;
        this.hours = hours;
        this.utcOffset = utcOffset;
        this.useFahrenheit = useFahrenheit;
        this.use12HourClock = use12HourClock;
    }

    @Override
    public int getCount() {
        // The row count is the current size of the shared list; an empty list gives zero rows.
        return this.hours.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public View getView(int position, View convertView, ViewGroup parent) {
        HourlyViewHolder hourlyViewHolder;
        View itemView;
        if (convertView == null) {
            hourlyViewHolder = new HourlyViewHolder();
            // Inflation and the findViewById lookups run only for a fresh row; recycled rows skip
            // this whole branch.
            itemView = ((LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_list_details_wethear, null);
            hourlyViewHolder.timeHour = (TextView) itemView.findViewById(R.id.tvTimeHour);
            hourlyViewHolder.dateHourly = (TextView) itemView.findViewById(R.id.tvDateHourly);
            hourlyViewHolder.humidity = (TextView) itemView.findViewById(R.id.tvHumidity);
            hourlyViewHolder.precipitation = (TextView) itemView.findViewById(R.id.tvPrecipitation);
            hourlyViewHolder.windSpeed = (TextView) itemView.findViewById(R.id.tvWidSpeed);
            hourlyViewHolder.precipProbability = (TextView) itemView.findViewById(R.id.tvPrecipProbability);
            hourlyViewHolder.uvIndex = (TextView) itemView.findViewById(R.id.tvUvIndex);
            hourlyViewHolder.windChill = (TextView) itemView.findViewById(R.id.tvWillChill);
            hourlyViewHolder.dewPoint = (TextView) itemView.findViewById(R.id.tvDewPoint);
            hourlyViewHolder.cloudCover = (TextView) itemView.findViewById(R.id.tvCloudCover);
            hourlyViewHolder.pressure = (TextView) itemView.findViewById(R.id.tvPressure);
            hourlyViewHolder.weatherIcon = (ImageView) itemView.findViewById(R.id.ivWeather);
            hourlyViewHolder.temperature = (TextView) itemView.findViewById(R.id.tvTemperature);
            TextView minTemperature = (TextView) itemView.findViewById(R.id.tvMinTemperature);
            TextView maxTemperature = (TextView) itemView.findViewById(R.id.tvMaxTemperature);
            hourlyViewHolder.windDirect = (TextView) itemView.findViewById(R.id.tvWindDrect);
            hourlyViewHolder.day = (TextView) itemView.findViewById(R.id.tvDay);
            hourlyViewHolder.typeTemperature = (TextView) itemView.findViewById(R.id.tvTypeTemperature);
            hourlyViewHolder.llTemperature = (LinearLayout) itemView.findViewById(R.id.llTemperature);
            hourlyViewHolder.llMinMaxTemperature = (LinearLayout) itemView.findViewById(R.id.llMinMaxTemperature);
            // The tag is what the recycled branch reads back; without it, convertView.getTag()
            // would return null and every bound field would throw.
            itemView.setTag(hourlyViewHolder);
            hourlyViewHolder.blurView=itemView.findViewById(R.id.img_blur);
        }else {
            itemView = convertView;
            hourlyViewHolder = (HourlyViewHolder) convertView.getTag();
        }
        // The row layout also holds a blur overlay, a day label and a min/max block. Hourly rows
        // always hide these and show the date and the single temperature. Because the settings are
        // applied on every bind, each row starts from the same visible state.
        hourlyViewHolder.blurView.setVisibility(View.GONE);
        hourlyViewHolder.dateHourly.setVisibility(View.VISIBLE);

        DataHour data = (DataHour) getItem(position);
        hourlyViewHolder.day.setVisibility(View.GONE);
        hourlyViewHolder.llTemperature.setVisibility(View.VISIBLE);
        hourlyViewHolder.llMinMaxTemperature.setVisibility(View.GONE);
        // With Fahrenheit the model values are rounded as they are; otherwise each value passes
        // through WeatherUtils.toCelsius first. For example, a temperature of 72.6 shows as "73"
        // with the "F" label.
        if (this.useFahrenheit) {
            hourlyViewHolder.dewPoint.setText(this.activity.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(data.getDewPoint())));
            hourlyViewHolder.windChill.setText(this.activity.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round(data.getApparentTemperature())));
            hourlyViewHolder.temperature.setText(String.valueOf(Math.round(data.getTemperature())));
            hourlyViewHolder.typeTemperature.setText("F");

        } else {
            hourlyViewHolder.dewPoint.setText(this.activity.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(WeatherUtils.toCelsius(data.getDewPoint()))));
            hourlyViewHolder.windChill.setText(this.activity.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round(WeatherUtils.toCelsius(data.getApparentTemperature()))));
            hourlyViewHolder.temperature.setText(String.valueOf(Math.round(WeatherUtils.toCelsius(data.getTemperature()))));
            hourlyViewHolder.typeTemperature.setText("C");
        }
        // 0 = km/h, 1 = mi/h, otherwise m/s
        int windUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", this.activity, 0);
        if (windUnit == 0) {
            hourlyViewHolder.windSpeed.setText(this.activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(WeatherUtils.mphToKmh(data.getWindSpeed())) + " " + this.activity.getString(R.string.distance_km));
        } else if (windUnit == 1) {
            // The model value is shown with no conversion here, while the other two branches
            // convert it through WeatherUtils.
            hourlyViewHolder.windSpeed.setText(this.activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(data.getWindSpeed()) + " mi/h");
        } else {
            hourlyViewHolder.windSpeed.setText(this.activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(WeatherUtils.mphToMps(data.getWindSpeed())) + " " + this.activity.getString(R.string.distance_mpers));
        }
        // For unit 0 the converted value prints with up to six decimals and no trailing zeros, so
        // 0.5 gives "0.5" and 0 gives "0". The other branch always prints four decimals, so 0.0123
        // gives "0.0123".
        if (PreferenceHelper.getIntSPR("key_precipitation_unit", this.activity, 0) == 0) {
            DecimalFormat df = new DecimalFormat("#.######");
            hourlyViewHolder.precipitation.setText(this.activity.getString(R.string.details_weather_precipitation) + " " + df.format(WeatherUtils.inchToMm(data.getPrecipIntensity())) + " " + this.activity.getString(R.string.mm_str));
        } else {
            hourlyViewHolder.precipitation.setText(this.activity.getString(R.string.details_weather_precipitation) + " " + String.format("%.4f", data.getPrecipIntensity()) + " " + this.activity.getString(R.string.inch_str));
        }
        if (!this.use12HourClock) {
            // The time is in seconds and is multiplied by 1000 for milliseconds. It is a long, so
            // the product cannot overflow an int.
            hourlyViewHolder.timeHour.setText(DateFormatter.format(data.getTime() * 1000, this.utcOffset, "HH:mm"));
        } else {
            // Every period is removed from the formatted text, so an AM/PM marker written as
            // "p.m." becomes "pm".
            hourlyViewHolder.timeHour.setText(DateFormatter.format(data.getTime() * 1000, this.utcOffset, "hh:mm a").replaceAll("\\.", ""));
        }
        // Uses the same millisecond time and offset as the time text, so the two fields always
        // describe the same instant.
        hourlyViewHolder.dateHourly.setText(DateFormatter.formatDate(data.getTime() * 1000, this.utcOffset, this.activity));
        // Cloud cover and humidity are fractions scaled to percent and rounded, so 0.456 becomes
        // 45.6 and shows as "46%".
        hourlyViewHolder.cloudCover.setText(this.activity.getText(R.string.lbl_cloud_cover) + " " + Math.round(data.getCloudCover() * 100.0d) + "%");
        hourlyViewHolder.humidity.setText(this.activity.getString(R.string.details_weather_humidity) + " " + Math.round(data.getHumidity() * 100.0d) + "%");
        try {
            // The null check comes before toLowerCase, so a missing type falls through to the rain
            // label. The match ignores case, so "Snow" and "SNOW" also pick the snow label.
            if (data.getPrecipType() != null && data.getPrecipType().toLowerCase().equals("snow")) {
                hourlyViewHolder.precipProbability.setText(HomeFragment.chanceSnowLabel + ": " + Math.round(data.getPrecipProbability() * 100.0d) + "%");
            } else {
                hourlyViewHolder.precipProbability.setText(HomeFragment.chanceRainLabel + ": " + Math.round(data.getPrecipProbability() * 100.0d) + "%");
            }
        } catch (Exception e) {
            // If anything in the labelled branches throws, the row falls back to the generic
            // precipitation-probability string with the same rounded percentage.
            hourlyViewHolder.precipProbability.setText(this.activity.getText(R.string.precip_probability_str) + " " + Math.round(data.getPrecipProbability() * 100.0d) + "%");
        }
        // The UV value is added through string concatenation, with no rounding or unit.
        hourlyViewHolder.uvIndex.setText(this.activity.getString(R.string.uv_index_str) + " " + data.getUvIndex());
        // 0 = mmHg, 1 = hPa, 2 = atm, otherwise mbar
        int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", this.activity, 1);
        if (pressureUnit == 0) {
            hourlyViewHolder.pressure.setText(this.activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hpaToMmHg(data.getPressure()) + " " + this.activity.getString(R.string.mmhg_str));
        } else if (pressureUnit == 1) {
            // Only the hPa branch rounds the raw value. The other branches print whatever the
            // WeatherUtils converter returns.
            hourlyViewHolder.pressure.setText(this.activity.getString(R.string.details_weather_pressure) + " " + Math.round(data.getPressure()) + " " + this.activity.getString(R.string.hpa_str));
        } else if (pressureUnit == 2) {
            hourlyViewHolder.pressure.setText(this.activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hpaToAtm(data.getPressure()) + " " + this.activity.getString(R.string.atm_str));
        } else {
            hourlyViewHolder.pressure.setText(this.activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hpaToMbar(data.getPressure()) + " " + this.activity.getString(R.string.mbar_str));
        }
        hourlyViewHolder.weatherIcon.setImageResource(WeatherUtils.getIconResource(data.getIcon()));
        // The bearing is turned into direction text by WeatherUtils, using the activity for
        // resources.
        hourlyViewHolder.windDirect.setText(this.activity.getString(R.string.details_weather_wind_direct) + " " + WeatherUtils.getWindDirection(data.getWindBearing(), this.activity));
        return itemView;
    }

    @Override
    public Object getItem(int position) {
        // Uses ArrayList.get, so a position outside the list throws IndexOutOfBoundsException.
        return this.hours.get(position);
    }

    /**
     * Caches the child views of one inflated row, so a recycled row is bound again without
     * repeating the findViewById lookups.
     */
    public class HourlyViewHolder {
        TextView timeHour;
        TextView dateHourly;
        TextView humidity;
        TextView precipitation;
        TextView windSpeed;
        TextView windChill;
        TextView dewPoint;
        TextView cloudCover;
        TextView pressure;
        TextView uvIndex;
        TextView temperature;
        TextView windDirect;
        TextView day;
        TextView precipProbability;
        TextView typeTemperature;
        LinearLayout llTemperature, llMinMaxTemperature;
        ImageView weatherIcon;
        View blurView;

        HourlyViewHolder() {
        }
    }

}
