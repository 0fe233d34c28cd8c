/*
 * Receives the news alarm and opens the daily news activity, but only when the app is in the
 * background and the news is enabled. Without overlay permission it turns the feature off instead.
 * Through NewsPreferences, that also cancels the alarm that delivers this broadcast.
 */
package com.dordeto.weather.forecast.radar.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import com.dordeto.weather.forecast.radar.network.BaseApplication;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;

public class ScreenStateReceiver extends BroadcastReceiver {



    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the context is a receiver context, not an activity.
     */
    public void showDailyNews(Context context) {
        if (RuntimePermissions.checkOverlayPermission(context)) {
            Intent intent = new Intent(context, DailyNewsDIalogActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            // Disabling posts the status event and cancels the scheduled alarm, so this does not
            // repeat on each alarm.
            NewsPreferences.setNewsEnabled(context, false);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isTurnOff;
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();
        String strCheck = bundle.getString("seAlarmClock");
        DebugLog.loge("action: " + action);
        DebugLog.loge("strCheck: " + strCheck);
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean  isScreenOn;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            isScreenOn = powerManager.isInteractive();
        }else{
            isScreenOn = powerManager.isScreenOn();
        }

        // Nothing is shown while the app itself is in the foreground.
        if (BaseApplication.isForeground()) {
            return;
        }

        // The preference holds whether the news is enabled, as NewsPreferences stores it.
        isTurnOff = !NewsPreferences.isNewsEnabled(context);
        if(isTurnOff) return;
        showDailyNews(context);
    }

}
