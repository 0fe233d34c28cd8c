/*
 * Shows one bar per BarChartItem with its min and max values as text. Each bar's height is
 * progress over progressMax of a 165dp span. The list is held by reference, so changes to it
 * appear only after the owner calls the adapter's notify methods.
 */
package com.dordeto.weather.forecast.radar.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordeto.weather.forecast.radar.models.BarChartItem;
import com.dordeto.weather.forecast.radar.pro.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class BarChartAdapter extends RecyclerView.Adapter<BarChartAdapter.BarChartViewHolder> {
    private Context context;
    private List<BarChartItem> items;

    public BarChartAdapter(Context context, List<BarChartItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public void onBindViewHolder(BarChartViewHolder barChartViewHolder, int position) {
        // Each value starts as a space plus the number, and the trim below drops that space again.
        // The text is therefore the bare value, followed by the code-7506 character on Lollipop
        // (API 21) and later; older versions get no suffix.
        StringBuilder minTempBuilder = new StringBuilder();
        StringBuilder maxTempBuilder = new StringBuilder();

        minTempBuilder.append(" ");
        minTempBuilder.append(this.items.get(position).min);

        maxTempBuilder.append(" ");
        maxTempBuilder.append(this.items.get(position).max);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            minTempBuilder.append((char) 7506);
            maxTempBuilder.append((char) 7506);
        }
        barChartViewHolder.minTempText.setText(minTempBuilder.toString().trim());
        barChartViewHolder.maxTempText.setText(maxTempBuilder.toString().trim());
        setBarHeight(barChartViewHolder.barImage, this.items.get(position));
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public BarChartViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new BarChartViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_chart_daily, viewGroup, false));
    }

    /**
     * Converts 165dp to pixels, divides by progressMax and multiplies by progress. For example, if
     * 165dp is 330px, then progressMax 10 and progress 4 give 33 * 4 = 132px. The cast requires
     * the bar's parent to be a LinearLayout. Any exception is logged, and the bar keeps the height
     * it had before.
     */
    private void setBarHeight(View view, BarChartItem barChartItem) {
        try {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            layoutParams.height = (UtilsLib.convertDPtoPixel(this.context, 165) / barChartItem.progressMax) * barChartItem.progress;
            view.setLayoutParams(layoutParams);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public class BarChartViewHolder extends RecyclerView.ViewHolder {
        public ImageView barImage;
        public TextView maxTempText;
        public TextView minTempText;

        public BarChartViewHolder(View view) {
            super(view);
            this.maxTempText = (TextView) view.findViewById(R.id.tv_temp_max);
            this.minTempText = (TextView) view.findViewById(R.id.tv_temp_min);
            this.barImage = (ImageView) view.findViewById(R.id.iv_chart_item_daily);
        }
    }
}
