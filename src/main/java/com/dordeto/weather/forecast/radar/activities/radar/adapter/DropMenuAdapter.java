/*
 * Binds a list of radar types into menu items and forwards taps to a RadarTypeListener. Each item
 * is drawn active or inactive by comparing its type with a selected-type string. The adapter does
 * not change that string on tap, so the caller must call setSelectedType to move the highlight.
 */
package com.dordeto.weather.forecast.radar.activities.radar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordeto.weather.forecast.radar.activities.radar.dropmenu.RadarTypeListener;
import com.dordeto.weather.forecast.radar.models.radar.RadarType;
import com.dordeto.weather.forecast.radar.pro.R;

import java.util.List;

public class DropMenuAdapter extends RecyclerView.Adapter<DropMenuAdapter.DropMenuViewHolder> {

    private Context context;
    private List<RadarType> radarTypes;
    private RadarTypeListener listener;
    /**
     * Compared case-insensitively with each RadarType.type; if no item matches, every item is
     * drawn inactive.
     */
    private String selectedType;

    public DropMenuAdapter(Context context, List<RadarType> radarTypes, RadarTypeListener listener, String selectedType) {
        this.context = context;
        this.radarTypes = radarTypes;
        this.listener = listener;
        this.selectedType = selectedType;
    }

    @Override
    public int getItemCount() {
        return radarTypes.size();
    }

    /**
     * Rebinds every row because any row may have gained or lost the highlight, not just the tapped
     * one.
     */
    public void setSelectedType(String selectedType) {
        this.selectedType = selectedType;
        notifyDataSetChanged();
    }

    @Override
    public DropMenuAdapter.DropMenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_drop, parent, false);
        return new DropMenuViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(DropMenuViewHolder holder, int position) {
        // Final so the click listener below captures this row's item.
        final RadarType radarType = radarTypes.get(position);
        holder.titleView.setText(radarType.title);
        // Both branches set the icon, background and text colour because recycled holders keep the
        // previous row's styling. For example, a holder once drawn active would keep black text on
        // an inactive row if the else branch skipped setTextColor.
        if (radarType.type.equalsIgnoreCase(selectedType)) {
            holder.iconView.setImageResource(radarType.iconActive);
            holder.container.setBackgroundResource(R.drawable.bg_item_drop_radar_active);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.black));
        } else {
            holder.iconView.setImageResource(radarType.icon);
            holder.container.setBackgroundResource(R.drawable.bg_item_drop_radar);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.white));
        }
        // A new listener is attached on each bind so a recycled holder reports the item it
        // currently shows, not the one it first showed.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTypeSelected(radarType);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so there is a single view type.
        return 0;
    }

    /**
     * Holds the three views looked up once per inflated row, so binding needs no further
     * findViewById calls.
     */
    public class DropMenuViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageView iconView;
        ViewGroup container;

        public DropMenuViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.tv_type_map_radar);
            iconView = view.findViewById(R.id.iv_type_map_radar);
            container = view.findViewById(R.id.view_type_radar_item);
        }
    }

}
