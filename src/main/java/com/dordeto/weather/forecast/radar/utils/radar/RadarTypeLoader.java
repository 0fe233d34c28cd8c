package com.dordeto.weather.forecast.radar.utils.radar;

import android.content.Context;

import com.dordeto.weather.forecast.radar.models.radar.RadarType;
import com.dordeto.weather.forecast.radar.pro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The layers offered in the radar screen's drop menu. Each type id is also the map's overlay id
 * (see OverlayHelper.toOverlayParam); the first entry is the default layer.
 */
public class RadarTypeLoader {

    /**
     * All layers, in menu order, with their titles in the app's language and their normal and
     * selected icons.
     */
    public static List<RadarType> load(Context context) {
        List<RadarType> types = new ArrayList<>();
        types.add(new RadarType(context.getString(R.string.radar_type_radar), "radar",
                R.drawable.ic_radar_type_radar, R.drawable.ic_radar_type_radar_active));
        types.add(new RadarType(context.getString(R.string.radar_type_rain), "rain",
                R.drawable.ic_radar_type_rain, R.drawable.ic_radar_type_rain_active));
        types.add(new RadarType(context.getString(R.string.radar_type_wind), "wind",
                R.drawable.ic_radar_type_wind, R.drawable.ic_radar_type_wind_active));
        types.add(new RadarType(context.getString(R.string.radar_type_temp), "temp",
                R.drawable.ic_radar_type_temp, R.drawable.ic_radar_type_temp_active));
        types.add(new RadarType(context.getString(R.string.radar_type_clouds), "clouds",
                R.drawable.ic_radar_type_clouds, R.drawable.ic_radar_type_clouds_active));
        types.add(new RadarType(context.getString(R.string.radar_type_pressure), "pressure",
                R.drawable.ic_radar_type_pressure, R.drawable.ic_radar_type_pressure_active));
        return types;
    }
}
