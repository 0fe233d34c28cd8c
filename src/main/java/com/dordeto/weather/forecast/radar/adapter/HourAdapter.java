/*
 * Supplies RecyclerView rows for hourly forecasts, one per DataHour, each showing an icon, a
 * rounded temperature and the hour in 24- or 12-hour form at the given offset. Row clicks and
 * touches are forwarded to the two listeners passed in. The second constructor can also hide the
 * temperature and its degree sign.
 */
package com.dordeto.weather.forecast.radar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordeto.weather.forecast.radar.utils.DateFormatter;
import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.dordeto.weather.forecast.radar.models.weather.DataHour;
import com.dordeto.weather.forecast.radar.pro.R;
import com.dordeto.weather.forecast.radar.weather.ActionListener;
import com.dordeto.weather.forecast.radar.weather.ClickListener;

import java.util.ArrayList;

public class HourAdapter extends RecyclerView.Adapter<HourAdapter.HourViewHolder> {

    /**
     * Set only by the second constructor; the first leaves it false, so temperatures show.
     */
    private boolean hideTemperature = false;
    private int timeZoneOffset = 0;
    private boolean use12Hour, useFahrenheit;
    private ArrayList<DataHour> hours;
    private ClickListener clickListener;
    private ActionListener touchListener;

    /**
     * The context is accepted but not stored.
     */
    public HourAdapter(Context context, ArrayList<DataHour> dataHours, int timeZoneOffset, boolean isFahrenheit, boolean is12Hour, ClickListener listener, ActionListener actionListener) {
        this.timeZoneOffset = timeZoneOffset;
        this.hours = dataHours;
        this.use12Hour = is12Hour;
        this.useFahrenheit = isFahrenheit;
        this.clickListener = listener;
        this.touchListener = actionListener;
    }

    public HourAdapter(Context context, ArrayList<DataHour> dataHours, int timeZoneOffset, boolean isFahrenheit, boolean is12Hour, ClickListener listener, ActionListener actionListener, boolean hideTemperature) {
        this.timeZoneOffset = timeZoneOffset;
        this.hours = dataHours;
        this.use12Hour = is12Hour;
        this.useFahrenheit = isFahrenheit;
        this.clickListener = listener;
        this.touchListener = actionListener;
        this.hideTemperature = hideTemperature;
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }

    @Override
    public void onBindViewHolder(HourViewHolder holder, int position) {
        DataHour dataHour = hours.get(position);

        holder.ivIcon.setImageResource(WeatherUtils.getIconResource(dataHour.getIcon()));
        // When useFahrenheit is true the model temperature is shown as is; otherwise it is converted. The
        // value is rounded to a whole number either way.
        if (useFahrenheit) {
            holder.tvTemperature.setText(String.valueOf(Math.round(dataHour.getTemperature())));
        } else {
            holder.tvTemperature.setText(String.valueOf(Math.round(WeatherUtils.toCelsius(dataHour.getTemperature()))));
        }
        // Visibility is set in both branches because view holders are reused across positions, and
        // a holder may arrive hidden from an earlier bind.
        if (hideTemperature) {
            holder.tvTemperature.setVisibility(View.GONE);
            holder.tvDegreeSymbol.setVisibility(View.GONE);
        } else {
            holder.tvTemperature.setVisibility(View.VISIBLE);
            holder.tvDegreeSymbol.setVisibility(View.VISIBLE);
        }
        if (!use12Hour) {
            // Times in seconds are multiplied by 1000L into milliseconds. In 12-hour mode every
            // period is removed from the result, so a marker written as p.m. becomes pm.
            holder.tvHour.setText(DateFormatter.format(1000L * dataHour.getTime(), timeZoneOffset, "HH:mm"));
        } else {
            holder.tvHour.setText(DateFormatter.format(1000L * dataHour.getTime(), timeZoneOffset, "hh:mm a").replaceAll("\\.", ""));
        }

        holder.llHour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click reports only the view and false, never the position; with a null
                // listener the click does nothing.
                if (clickListener != null) {
                    clickListener.onItemClick(view, false);
                }
            }
        });
        holder.llHour.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (touchListener != null) {
                    // position is the value captured when this row was bound. Returning false
                    // leaves the touch unconsumed, so the click listener above still gets its
                    // click.
                    touchListener.onItemTouch(v, position);
                }
                return false;
            }
        });
    }

    @Override
    public HourViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflating against the parent without attaching gives the root the parent's layout
        // params, while RecyclerView does the attaching itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_hour_view, parent, false);

        return new HourViewHolder(itemView);
    }

    /**
     * Looks up the row's views once per holder, so binds need no findViewById calls.
     */
    public class HourViewHolder extends RecyclerView.ViewHolder {
        public TextView tvHour;
        public TextView tvTemperature;
        public ImageView ivIcon;
        private LinearLayout llHour;
        private TextView tvDegreeSymbol;

        public HourViewHolder(View itemView) {
            super(itemView);
            tvHour = (TextView) itemView.findViewById(R.id.tvHourItem);
            tvTemperature = (TextView) itemView.findViewById(R.id.tvTemperature);
            ivIcon = (ImageView) itemView.findViewById(R.id.ivIconHourly);
            llHour = (LinearLayout) itemView.findViewById(R.id.ll_hour);
            tvDegreeSymbol = (TextView) itemView.findViewById(R.id.degree_symbol);
        }

    }
}
