/*
 * Fills a week of DataDay rows with a date label for the time zone, an icon, and rounded max and
 * min temperatures. useFahrenheit chooses whether the temperatures are shown as given or converted
 * with WeatherUtils.toCelsius. Non-negative single digits get a leading zero. There are two tap
 * targets: the whole row reports to a ClickListener with no position, while the date label reports
 * the row position to an ItemClickListener. The label is underlined only when that listener
 * exists.
 */
package com.dordeto.weather.forecast.radar.adapter;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordeto.weather.forecast.radar.models.weather.DataDay;
import com.dordeto.weather.forecast.radar.pro.R;
import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.dordeto.weather.forecast.radar.weather.ClickListener;
import com.dordeto.weather.forecast.radar.weather.ItemClickListener;

import java.util.ArrayList;

public class WeeklyForecastAdapter extends RecyclerView.Adapter<WeeklyForecastAdapter.DayViewHolder> {

    protected Context context;
    private ArrayList<DataDay> days;
    private String timeZoneId;
    private boolean useFahrenheit;
    private ClickListener dayClickListener;
    private ItemClickListener itemClickListener;

    // constructor
    public WeeklyForecastAdapter(Context context,
                                 ArrayList<DataDay> days,
                                 String timeZoneId,
                                 boolean useFahrenheit,
                                 ClickListener dayClickListener,
                                 ItemClickListener itemClickListener) {
        // Gan gia tri
        this.context = context;
        this.days = days;
        this.timeZoneId = timeZoneId;
        this.useFahrenheit = useFahrenheit;
        this.dayClickListener = dayClickListener;
        this.itemClickListener = itemClickListener;

    }

    // dat so luong item
    @Override
    public int getItemCount() {
        return days.size();
    }

    // tao giao dien
    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // khoi tao layout inflater
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_day, parent, false);

        return new DayViewHolder(itemView);
    }

    // dat gia tri cho tung ngay
    @Override
    public void onBindViewHolder(DayViewHolder holder, final int position) {
        //intialize dataday
        DataDay day = days.get(position);

        // format date
        String dateFormatted = WeatherUtils.formatDate(day.getTime(), this.timeZoneId, context);

        // The underline marks the date as tappable only when an item listener exists. API 24 and
        // later use the flag-taking Html.fromHtml, and older versions use the one-argument form.
        if (itemClickListener != null) {
            // underline the date text
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.dayText.setText(Html.fromHtml("<u>" + dateFormatted + "</u>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.dayText.setText(Html.fromHtml("<u>" + dateFormatted + "</u>"));
            }

        } else {
            holder.dayText.setText(dateFormatted);
        }

        //set the icon
        holder.iconImage.setImageResource(
                WeatherUtils.getIconResource(day.getIcon())
        );
        // These rounded values only drive the range checks. The texts below round again from the
        // same source and get the same numbers.
        long maxTempCelcius = Math.round(WeatherUtils.toCelsius(day.getTemperatureMax()));
        long minTempCelcius = Math.round(WeatherUtils.toCelsius(day.getTemperatureMin()));
        long maxTemp = Math.round(day.getTemperatureMax());
        long minTemp = Math.round(day.getTemperatureMin());

        if (this.useFahrenheit) {
            // Values from 0 to 9 are padded to two digits, so 7.4 rounds to 7 and shows "07".
            // Negatives such as -3, and values of 10 or more, are shown as they are. -0.4 rounds
            // to 0 and shows "00".
            if (minTemp < 10 && minTemp >= 0) {
                holder.minTempText.setText("0" + Math.round(day.getTemperatureMin()));
            } else {
                holder.minTempText.setText("" + Math.round(day.getTemperatureMin()));
            }
            if (maxTemp < 10 && maxTemp >= 0) {
                holder.maxTempText.setText("0" + Math.round(day.getTemperatureMax()));
            } else {
                holder.maxTempText.setText("" + Math.round(day.getTemperatureMax()));
            }
        } else {
            // The Celsius values get the same padding. For example, if toCelsius returns 4.6, it
            // rounds to 5 and shows "05". Max is set before min here, which does not change the
            // result.
            if (maxTempCelcius < 10 && maxTempCelcius >= 0) {
                holder.maxTempText.setText("0" + Math.round(WeatherUtils.toCelsius(day.getTemperatureMax())));
            } else {
                holder.maxTempText.setText("" + Math.round(WeatherUtils.toCelsius(day.getTemperatureMax())));
            }
            if (minTempCelcius < 10 && minTempCelcius >= 0) {
                holder.minTempText.setText("0" + Math.round(WeatherUtils.toCelsius(day.getTemperatureMin())));
            } else {
                holder.minTempText.setText("" + Math.round(WeatherUtils.toCelsius(day.getTemperatureMin())));
            }
        }

        // Row taps reach dayClickListener without a position, so that listener cannot tell rows
        // apart. If it is null, row taps do nothing.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dayClickListener != null) {
                    dayClickListener.onItemClick(v, false);
                }
            }
        });

        // The date text has its own listener, so a tap on it is handled here with the bound
        // position and not by the row listener above.
        holder.dayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, position, false);
                }
            }
        });
    }


    // Khai bao viewholder
    public class DayViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout container;
        public TextView dayText, minTempText, maxTempText;
        public ImageView iconImage;

        // Khoi tao
        public DayViewHolder(View itemView) {
            super(itemView);
            // Gan gia tri
            dayText = itemView.findViewById(R.id.tvDayItem);
            minTempText = itemView.findViewById(R.id.tvMinTemperature);
            maxTempText = itemView.findViewById(R.id.tvMaxTemperature);
            iconImage = itemView.findViewById(R.id.ivIconDay);
            container = itemView.findViewById(R.id.rl_day);
        }
    }
}
