/*
 * Supplies the rows of a ListView-style list of daily forecasts, one row per DataDay in the given
 * list. Each row shows the day's min and max temperatures, wind chill, dew point, wind,
 * precipitation, humidity, cloud cover, UV index, pressure and an icon. getView inflates a row
 * once, keeps its child views in a DetailsViewHolder stored as the row's tag, and on every call
 * fills each field from the DataDay at that position. Temperature units follow the flag given to
 * the constructor. Wind, precipitation and pressure units are read from preferences through
 * PreferenceHelper on each bind, so a changed preference shows up the next time rows are drawn.
 */
package com.dordeto.weather.forecast.radar.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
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
import com.dordeto.weather.forecast.radar.models.weather.DataDay;
import com.dordeto.weather.forecast.radar.pro.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class DetailsWeatherAdapter extends BaseAdapter {

    /**
     * Offset passed to DateFormatter.formatTime for the row's time text; the date text uses
     * timeZoneId instead.
     */
    private int timeZoneOffset = 0;
    private String timeZoneId = "";
    private boolean useFahrenheit;
    private Activity activity;
    /**
     * The constructor stores the caller's list reference, so getCount and getItem read that list
     * directly, including any later changes the caller makes to it.
     */
    private ArrayList<DataDay> dataDays;


    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Of the flags only isFahrenheit is kept. When it is true, temperatures are shown as the model
     * gives them; when false, they pass through WeatherUtils.toCelsius. The time zone id is handed
     * to WeatherUtils.formatDate.
     */
    public DetailsWeatherAdapter(Activity activity, ArrayList<DataDay> dataDays, String timeZoneId, int timeZoneOffset, boolean isFahrenheit, boolean isTempUnit, boolean isMetric) {
        this.activity = activity;
        this.dataDays = dataDays;
        this.timeZoneId = timeZoneId;
        this.timeZoneOffset = timeZoneOffset;
        this.useFahrenheit = isFahrenheit;
    }

    @Override
    public int getCount() {
        return dataDays.size();
    }

    @Override
    public Object getItem(int position) {
        return dataDays.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so an id belongs to a slot in the list rather than
        // to a particular day.
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DetailsViewHolder holder;
        // A null convertView means no recycled row is available, so the layout is inflated and its
        // children are looked up once; otherwise the holder saved with setTag is reused and no
        // findViewById calls are made.
        if (convertView == null) {
            holder = new DetailsViewHolder();

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so any layout attributes on the layout's root element
            // are not applied.
            convertView = inflater.inflate(R.layout.item_list_details_wethear, null);
            holder.tvTimeHour = convertView.findViewById(R.id.tvTimeHour);
            holder.tvDateHourly = convertView.findViewById(R.id.tvDateHourly);

            holder.tvHumidity = convertView.findViewById(R.id.tvHumidity);
            holder.tvPrecipitation = convertView.findViewById(R.id.tvPrecipitation);
            holder.tvWindSpeed = convertView.findViewById(R.id.tvWidSpeed);
            holder.tvPrecipProbability = convertView.findViewById(R.id.tvPrecipProbability);
            holder.tvUvIndex = convertView.findViewById(R.id.tvUvIndex);

            holder.tvWindChill = convertView.findViewById(R.id.tvWillChill);
            holder.tvDewPoint = convertView.findViewById(R.id.tvDewPoint);
            holder.tvCloudCover = convertView.findViewById(R.id.tvCloudCover);
            holder.tvPressure = convertView.findViewById(R.id.tvPressure);
            holder.ivWeather = convertView.findViewById(R.id.ivWeather);

            holder.tvTemperature = convertView.findViewById(R.id.tvTemperature);
            holder.tvMinTemperature = convertView.findViewById(R.id.tvMinTemperature);
            holder.tvMaxTemperature = convertView.findViewById(R.id.tvMaxTemperature);
            holder.tvWindDirection = convertView.findViewById(R.id.tvWindDrect);
            holder.tvDay = convertView.findViewById(R.id.tvDay);
            TextView txtTypeTemperature = convertView.findViewById(R.id.tvTypeTemperature);

            holder.llTemperature = convertView.findViewById(R.id.llTemperature);
            holder.llMinMaxTemperature = convertView.findViewById(R.id.llMinMaxTemperature);
            holder.imgBlur = convertView.findViewById(R.id.img_blur);
            // Storing the holder as the tag is what lets the else branch recover it when this view
            // comes back as convertView.
            convertView.setTag(holder);
        } else {
            holder = (DetailsViewHolder) convertView.getTag();
            Log.d("holder", "" + convertView.getTag());
        }
        // Visibility and text are set on every bind, not only at inflation, because a recycled row
        // arrives with whatever its previous position left on it.
        holder.imgBlur.setVisibility(View.GONE);
        holder.tvDateHourly.setVisibility(View.VISIBLE);
        DataDay dataDay = (DataDay) getItem(position);

        holder.tvDay.setVisibility(View.VISIBLE);
        holder.llTemperature.setVisibility(View.GONE);
        holder.llMinMaxTemperature.setVisibility(View.VISIBLE);
        // With useFahrenheit the model values are rounded as given; otherwise each goes through
        // toCelsius first. Math.round rounds half up, so 71.5 becomes 72 and -3.5 becomes -3.
        if (useFahrenheit) {
            holder.tvWindChill.setText(activity.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round(dataDay.getApparentTemperatureMax())));
            holder.tvDewPoint.setText(activity.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(dataDay.getDewPoint())));
            holder.tvMaxTemperature.setText(String.valueOf(Math.round(dataDay.getTemperatureMax())));
            holder.tvMinTemperature.setText(String.valueOf(Math.round(dataDay.getTemperatureMin())));
        } else {
            holder.tvWindChill.setText(activity.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round(WeatherUtils.toCelsius(dataDay.getApparentTemperatureMax()))));
            holder.tvDewPoint.setText(activity.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(WeatherUtils.toCelsius(dataDay.getDewPoint()))));
            holder.tvMaxTemperature.setText(String.valueOf(Math.round(WeatherUtils.toCelsius(dataDay.getTemperatureMax()))));
            holder.tvMinTemperature.setText(String.valueOf(Math.round(WeatherUtils.toCelsius(dataDay.getTemperatureMin()))));
        }

        // Wind unit 0, which is also the default when the preference is unset, converts with
        // mphToKmh; 1 shows the model value as mi/h; any other value converts with mphToMps. For
        // example, a stored 1 and a model speed of 12.6 give text ending in 13 mi/h.
        int windUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", activity, 0);
        if (windUnit == 0) {
            holder.tvWindSpeed.setText(activity.getString(R.string.details_weather_wind_speed) + " "
                    + Math.round(WeatherUtils.mphToKmh(dataDay.getWindSpeed())) + " " + activity.getString(R.string.distance_km));
        } else if (windUnit == 1) {
            holder.tvWindSpeed.setText(activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(dataDay.getWindSpeed()) + " mi/h");
        } else {
            holder.tvWindSpeed.setText(activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(WeatherUtils.mphToMps(dataDay.getWindSpeed())) + " " + activity.getString(R.string.distance_mpers));
        }

        // Unit 0, the default, converts to millimetres and prints up to six decimals with trailing
        // zeros dropped, so 2.5 shows as 2.5. Any other unit prints the model figure with exactly
        // four decimals, so 0.1 shows as 0.1000. Both formats use the default locale's decimal
        // separator.
        int precipitationUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", activity, 0);
        DecimalFormat decimalFormat;
        if (precipitationUnit == 0) {
            decimalFormat = new DecimalFormat("#.######");
            holder.tvPrecipitation.setText(activity.getString(R.string.details_weather_precipitation) + " "
                    + decimalFormat.format(WeatherUtils.inchToMm(dataDay.getPrecipIntensity())) + " " + activity.getString(R.string.mm_str));
        } else {
            holder.tvPrecipitation.setText(activity.getString(R.string.details_weather_precipitation) + " "
                    + String.format("%.4f", dataDay.getPrecipIntensity()) + " " + activity.getString(R.string.inch_str));
        }
        // Cloud cover is treated as a fraction and scaled to a percentage: 0.427 gives 43%.
        holder.tvCloudCover.setText(activity.getText(R.string.lbl_cloud_cover) + " " + Math.round(100.0d * dataDay.getCloudCover()) + "%");
        // The date line is formatted with the zone id and the time line with the numeric offset.
        // The day label stays visible but is cleared to empty text.
        String dateItem = WeatherUtils.formatDate(dataDay.getTime(), timeZoneId, activity);
        holder.tvDay.setText("");


        holder.tvDateHourly.setText(dateItem);
        // Multiplying getTime by 1000L turns seconds into milliseconds and keeps the product in
        // long arithmetic.
        holder.tvTimeHour.setText(DateFormatter.formatTime(dataDay.getTime() * 1000L, timeZoneOffset, activity));
        holder.tvHumidity.setText(activity.getString(R.string.details_weather_humidity) + " " + Math.round(dataDay.getHumidity() * 100.0) + "%");
        try {
            // Snow is matched case-insensitively after a null check, so a null or any other type
            // gets the rain label. Both labels are static fields on HomeFragment.
            if (dataDay.getPrecipType() == null || !dataDay.getPrecipType().toLowerCase().equals("snow")) {
                holder.tvPrecipProbability.setText(HomeFragment.chanceRainLabel + ": " + Math.round(dataDay.getPrecipProbability() * 100.0) + "%");
            } else {
                holder.tvPrecipProbability.setText(HomeFragment.chanceSnowLabel + ": " + Math.round(dataDay.getPrecipProbability() * 100.0) + "%");
            }
        } catch (Exception ex) {
            // If building either label throws, the row falls back to the generic probability label
            // from resources, with the same rounded percentage.
            holder.tvPrecipProbability.setText(activity.getText(R.string.precip_probability_str) + " " + Math.round(dataDay.getPrecipProbability() * 100.0) + "%");
        }
        // The UV index is appended as returned, without rounding.
        holder.tvUvIndex.setText(activity.getString(R.string.uv_index_str) + " " + dataDay.getUvIndex());
        // Unlike the other unit preferences, pressure defaults to 1 (hPa). Only the hPa branch
        // rounds; mmHg, atm and mbar print whatever the converter returns, and any value other
        // than 0, 1 or 2 selects mbar.
        int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", activity, 1);
        if (pressureUnit == 0) {
            holder.tvPressure.setText(activity.getString(R.string.details_weather_pressure) + " "
                    + WeatherUtils.hpaToMmHg(dataDay.getPressure()) + " " + activity.getString(R.string.mmhg_str));
        } else if (pressureUnit == 1) {
            holder.tvPressure.setText(activity.getString(R.string.details_weather_pressure) + " "
                    + Math.round(dataDay.getPressure()) + " " + activity.getString(R.string.hpa_str));
        } else if (pressureUnit == 2) {
            holder.tvPressure.setText(activity.getString(R.string.details_weather_pressure) + " "
                    + WeatherUtils.hpaToAtm(dataDay.getPressure()) + " " + activity.getString(R.string.atm_str));
        } else {
            holder.tvPressure.setText(activity.getString(R.string.details_weather_pressure) + " "
                    + WeatherUtils.hpaToMbar(dataDay.getPressure()) + " " + activity.getString(R.string.mbar_str));
        }
        // Day rows use only the min/max layout, so the single temperature view is hidden on each
        // bind.
        holder.tvTemperature.setVisibility(View.GONE);
        holder.ivWeather.setImageResource(WeatherUtils.getIconResource(dataDay.getIcon()));
        holder.tvWindDirection.setText(activity.getString(R.string.details_weather_wind_direct) + " " + WeatherUtils.getWindDirection(dataDay.getWindBearing(), activity));
        return convertView;
    }

    /**
     * Child views of one row, looked up once at inflation and reused for every later bind of that
     * row.
     */
    public class DetailsViewHolder {
        TextView tvTimeHour;
        TextView tvDateHourly;
        TextView tvHumidity;
        TextView tvPrecipProbability;
        TextView tvPrecipitation;
        TextView tvWindSpeed;
        TextView tvWindChill;
        TextView tvDewPoint;
        TextView tvCloudCover;
        TextView tvPressure;
        TextView tvUvIndex;
        TextView tvTemperature;
        TextView tvMinTemperature;
        TextView tvMaxTemperature;
        TextView tvWindDirection;
        TextView tvDay;
        ImageView ivWeather;
        LinearLayout llTemperature;
        LinearLayout llMinMaxTemperature;
        View imgBlur;
    }
}
