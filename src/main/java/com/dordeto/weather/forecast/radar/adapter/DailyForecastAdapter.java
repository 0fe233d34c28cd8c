/*
 * Fills one row per DataDay with a weekday label in the given time zone, a weather icon and a
 * precipitation chance. The chance has a snow or a rain icon. A tap on a row reports that row's
 * position to the ItemClickListener. The day list is shared with the caller, so the owner must
 * notify the adapter after changing it.
 */
package com.dordeto.weather.forecast.radar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordeto.weather.forecast.radar.models.weather.DataDay;
import com.dordeto.weather.forecast.radar.pro.R;
import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.dordeto.weather.forecast.radar.weather.ItemClickListener;

import java.util.ArrayList;

public class DailyForecastAdapter extends RecyclerView.Adapter<DailyForecastAdapter.DailyViewHolder> {
    private Context context;
    private ArrayList<DataDay> days;
    private String timeZoneId;
    private ItemClickListener itemClickListener;

    // khoi tao 1 doi tuong
    public DailyForecastAdapter(Context context, ArrayList<DataDay> days, String timeZoneId, ItemClickListener itemClickListener) {
        this.context = context;
        this.days = days;
        this.timeZoneId = timeZoneId;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    // tao giao dien
    @Override
    public DailyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new DailyViewHolder(

                LayoutInflater.from(context).inflate(R.layout.item_daily, viewGroup, false));
    }

    // hien thi ngay tung ngay
    @Override
    public void onBindViewHolder(DailyViewHolder dailyViewHolder, final int position) {
        // khoi tao dataday
        DataDay day = days.get(position);

        // Multiplying by 1000L treats the day's time as seconds and passes milliseconds on. The
        // long literal keeps the product in long arithmetic. The pattern "EEE" selects the
        // day-of-week form.
        String date = WeatherUtils.formatDate(day.getTime() * 1000L, timeZoneId, "EEE");

        dailyViewHolder.dayText.setText(date);

        dailyViewHolder.iconImage.setImageResource(
                WeatherUtils.getIconResource(day.getIcon())
        );

        // gia tri mua
        try {
            // The probability is a fraction scaled to a percentage and rounded, so 0.374 shows as
            // "37%".
            dailyViewHolder.rainChanceText.setText(Math.round(day.getPrecipProbability() * 100.0) + "%");

            // The type is lower-cased before the comparison, so "Snow" or "SNOW" also picks the
            // snow icon. A null or any other type falls back to the rain icon.
            if (day.getPrecipType() != null && day.getPrecipType().toLowerCase().equals("snow")) {
                dailyViewHolder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
            } else {
                dailyViewHolder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
            }

            // The container is made visible again on every bind because a recycled holder may have
            // been hidden by an earlier bind that failed.
            dailyViewHolder.rainChanceContainer.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // Any exception while filling the rain-chance views hides the whole block instead of
            // stopping the bind.
            dailyViewHolder.rainChanceContainer.setVisibility(View.GONE);
        }

        dailyViewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, taps on the row are ignored. The position reported is the
                // one captured when this row was bound.
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, position, false);
                }
            }
        });
    }

    public class DailyViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout container;
        public ImageView iconImage, rainChanceIcon;
        public TextView dayText, rainChanceText;
        public LinearLayout rainChanceContainer;

        public DailyViewHolder(View itemView) {
            super(itemView);
            this.dayText = itemView.findViewById(R.id.tv_day_of_week);
            this.iconImage = itemView.findViewById(R.id.iv_summary);
            this.container = itemView.findViewById(R.id.rl_day_of_week);
            this.rainChanceText = itemView.findViewById(R.id.tvRainChanceValue);
            this.rainChanceIcon = itemView.findViewById(R.id.ivIconRainChance);
            this.rainChanceContainer = itemView.findViewById(R.id.llRainChance);
        }
    }
}
