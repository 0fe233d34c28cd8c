/*
 * Supplies RecyclerView rows for an hourly precipitation list. Each DataHour gives an icon, the
 * hour text and a chance-of-precipitation percentage with a rain or snow icon. The hour view's
 * width is reset on each bind to fit 24- or 12-hour text, using the stored context for the
 * dp-to-pixel conversion. Clicks and touches are sent to the listeners given to the constructor.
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
import com.utility.UtilsLib;

import java.util.ArrayList;

public class HourlyRainAdapter extends RecyclerView.Adapter<HourlyRainAdapter.RainViewHolder> {
    private int timeZoneOffset = 0;
    protected Context context;
    private ClickListener clickListener;
    private ActionListener touchListener;
    private boolean use12Hour;
    private ArrayList<DataHour> hours;


    /**
     * The isFahrenheit flag is not stored. The context is kept for the dp-to-pixel conversion in
     * onBindViewHolder.
     */
    public HourlyRainAdapter(Context context, ArrayList<DataHour> dataHours, int timeZoneOffset, boolean isFahrenheit, boolean is12Hour, ClickListener listener, ActionListener actionListener) {
        this.context = context;
        this.timeZoneOffset = timeZoneOffset;
        this.hours = dataHours;
        this.use12Hour = is12Hour;
        this.clickListener = listener;
        this.touchListener = actionListener;
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }

    @Override
    public void onBindViewHolder(RainViewHolder holder, int position) {
        DataHour dataHour = this.hours.get(position);
        holder.ivIcon.setImageResource(WeatherUtils.getIconResource(dataHour.getIcon()));
        // If any step of filling the chance block throws, the whole block is hidden rather than
        // left half filled. On success it is made visible again, which a recycled holder needs
        // after an earlier failure.
        try {
            holder.tvRainChanceValue.setText(Math.round(dataHour.getPrecipProbability() * 100.0d) + "%");
            // Snow is matched case-insensitively, and a null or any other type gets the rain icon.
            // A probability of 0.35 shows as 35%.
            if (dataHour.getPrecipType() != null && dataHour.getPrecipType().toLowerCase().equals("snow")) {
                holder.ivRainChance.setImageResource(R.drawable.ic_snow_probability);
            } else {
                holder.ivRainChance.setImageResource(R.drawable.ic_rain_probability);
            }
            holder.llRainChance.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            holder.llRainChance.setVisibility(View.GONE);
        }
        // The cast requires tvHour to sit directly in a LinearLayout. The params object is changed
        // in place and then set back, so the new width is applied.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.tvHour.getLayoutParams();

        if (!this.use12Hour) {
            // 24-hour text gets 50dp. 12-hour text is wider and gets 70dp; it is also lowercased
            // with periods removed, so both PM and P.M. show as pm.
            layoutParams.width = UtilsLib.convertDPtoPixel(context, 50);
            holder.tvHour.setText(DateFormatter.format(dataHour.getTime() * 1000L, this.timeZoneOffset, "HH:mm"));
        } else {
            layoutParams.width = UtilsLib.convertDPtoPixel(context, 70);
            holder.tvHour.setText(DateFormatter.format(dataHour.getTime() * 1000L, this.timeZoneOffset, "hh:mm a").toLowerCase().replaceAll("\\.", ""));
        }
        holder.tvHour.setLayoutParams(layoutParams);

        holder.llHour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onItemClick(view, false);
                }
            }
        });

        holder.llHour.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Unlike the click handler, this calls touchListener with no null check, so a
                // non-null ActionListener must be passed. Returning false leaves the event
                // unconsumed, so the click still fires.
                touchListener.onItemTouch(v, position);
                return false;
            }
        });
    }

    @Override
    public RainViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflated against the parent without attaching, because RecyclerView attaches the view
        // itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_hourly, parent, false);

        return new RainViewHolder(itemView);
    }

    /**
     * Holds the row's views, looked up once when the holder is created.
     */
    public class RainViewHolder extends RecyclerView.ViewHolder {
        public TextView tvHour;
        public ImageView ivIcon;
        public TextView tvRainChanceValue;
        public ImageView ivRainChance;
        private LinearLayout llHour;
        public LinearLayout llRainChance;

        public RainViewHolder(View itemView) {
            super(itemView);
            tvHour = (TextView) itemView.findViewById(R.id.tvHourItem);
            ivIcon = (ImageView) itemView.findViewById(R.id.ivIconHourly);
            tvRainChanceValue = (TextView) itemView.findViewById(R.id.tvRainChanceValue);
            ivRainChance = (ImageView) itemView.findViewById(R.id.ivIconRainChance);
            llHour = (LinearLayout) itemView.findViewById(R.id.ll_hour);
            llRainChance = (LinearLayout) itemView.findViewById(R.id.llRainChance);
        }

    }
}
