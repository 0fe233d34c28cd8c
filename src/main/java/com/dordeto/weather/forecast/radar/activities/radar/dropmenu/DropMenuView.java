/*
 * Builds a two-column drop-down menu of radar types and keeps the chosen type in sync across the
 * stored preference, the adapter highlight and an outer listener. The constructor inflates the
 * layout, then loads the types and the saved selection, then creates the adapter.
 * setupRecyclerView relies on loadRadarTypes having already filled types and selectedType. Taps
 * come back from the adapter through onTypeSelected.
 */
package com.dordeto.weather.forecast.radar.activities.radar.dropmenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordeto.weather.forecast.radar.base.BaseCustomView;
import com.dordeto.weather.forecast.radar.activities.radar.adapter.DropMenuAdapter;
import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.dordeto.weather.forecast.radar.utils.radar.RadarTypeLoader;
import com.dordeto.weather.forecast.radar.models.radar.RadarType;
import com.dordeto.weather.forecast.radar.pro.R;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class DropMenuView extends BaseCustomView implements RadarTypeListener {
    /**
     * Passed to the adapter by reference, so it must be filled before the adapter is created.
     */
    private List<RadarType> types = new ArrayList<>();
    private View menuView;
    private DropMenuAdapter adapter;
    private RecyclerView recyclerView;
    private String selectedType = "";
    /**
     * Outer listener, a different interface with the same simple name as the one implemented here,
     * told once a selection is accepted.
     */
    private com.dordeto.weather.forecast.radar.activities.radar.RadarTypeListener listener;
    private Context context;

    public DropMenuView(Context context, com.dordeto.weather.forecast.radar.activities.radar.RadarTypeListener listener) {
        super(context);
        this.listener = listener;
        this.context = context;
        initView();
    }

    private void loadRadarTypes() {
        types.clear();
        types.addAll(RadarTypeLoader.load(context));
        selectedType = PreferenceHelper.getRadarType(context);
        // With no saved type, the first loaded type becomes the default and is persisted, so the
        // loader is expected to return at least one type.
        if (selectedType.isEmpty()) {
            selectedType = types.get(0).type;
            PreferenceHelper.setRadarType(context, selectedType);
        }
    }

    protected void setupRecyclerView() {
        adapter = new DropMenuAdapter(context, types, this, selectedType);
        recyclerView = menuView.findViewById(R.id.rv_drop_menu);
        GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    public void initView() {
        // Inflated without a parent, then added as this view's child.
        menuView = LayoutInflater.from(context).inflate(R.layout.subview_drop_menu, null);
        addView(menuView);
        loadRadarTypes();
        setupRecyclerView();
    }

    @Override
    public void onTypeSelected(RadarType type) {
        // Without a network connection the tap is refused with a toast, and the preference,
        // highlight and outer listener are left unchanged.
        if (!UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        // The preference is saved and the highlight repainted before the outer listener runs, so
        // the listener sees the stored type already updated.
        selectedType = type.type;
        PreferenceHelper.setRadarType(context, selectedType);
        adapter.setSelectedType(selectedType);
        listener.onRadarTypeSelected(type);
    }
}
