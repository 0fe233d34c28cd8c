/*
 * Refreshes the app's widgets through WeatherUtils.updateWidgets every time this receiver gets a
 * broadcast, whatever the intent carries.
 */
package com.dordeto.weather.forecast.radar.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.utility.DebugLog;

public class ClockReceiver extends BroadcastReceiver {
    public ClockReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.logd("ON_TICKK");
        WeatherUtils.updateWidgets(context);
    }
}
