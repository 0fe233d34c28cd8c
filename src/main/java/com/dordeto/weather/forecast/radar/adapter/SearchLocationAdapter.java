/*
 * Backs a ListView of address search results. Each row shows an address's formatted text, and a
 * tap on the row's container reports that row's position to the ItemClickListener. Rows are reused
 * through a SearchViewHolder stored in the view's tag.
 */
package com.dordeto.weather.forecast.radar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordeto.weather.forecast.radar.models.location.Address;
import com.dordeto.weather.forecast.radar.pro.R;
import com.dordeto.weather.forecast.radar.weather.ItemClickListener;

import java.util.ArrayList;

public class SearchLocationAdapter extends BaseAdapter {
    private ArrayList<Address> addresses;
    private Context context;
    private ItemClickListener clickListener;

    // Khoi tao 1 ds address
    public SearchLocationAdapter(Context context,
                                 ArrayList<Address> addresses,
                                 ItemClickListener clickListener) {
        this.context = context;
        this.addresses = addresses;
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift whenever the list changes.
        return position;
    }

    // tao ds address
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final SearchViewHolder holder;
        View view;
        // A row is inflated and its views are looked up only when there is no view to reuse. The
        // holder kept in the tag lets recycled rows skip findViewById.
        if (convertView == null) {
            holder = new SearchViewHolder();
            view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_search_location, null);

            holder.addressText = view.findViewById(R.id.tv_info_location_search);
            holder.container = view.findViewById(R.id.ll_item_search);

            view.setTag(holder);
        } else {
            holder = (SearchViewHolder) convertView.getTag();
            view = convertView;
        }

        Address address = addresses.get(position);
        holder.addressText.setText(address.getFormatted_address());

        // The listener is replaced on every call so that a reused row reports its current
        // position, not the one it was built for. clickListener must be non-null.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(view, position, false);
            }
        });
        return view;
    }

    public class SearchViewHolder {
        TextView addressText;
        LinearLayout container;
    }
}
