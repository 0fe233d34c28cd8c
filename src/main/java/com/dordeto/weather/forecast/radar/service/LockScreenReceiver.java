/*
 * Decides, on each broadcast it receives, whether to restart the LockScreen service or pass the
 * event to WeatherUtils.handleScreenEvent. When phone-state permission is granted it first reads
 * the telephony call state into two flags. The service is restarted only for a screen-on or
 * boot-completed action, when WeatherUtils.canShowLockScreen allows it, no call is ringing or in
 * progress, and the KEY_LOCK_SCREEN preference is true. Every other case, screen-off included,
 * goes to handleScreenEvent.
 */
package com.dordeto.weather.forecast.radar.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.dordeto.weather.forecast.radar.utils.LocationSettings;
import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.utility.DebugLog;

/**
 * Receives device boot complete and screen on actions to start the lock screen
 *
 */
public class LockScreenReceiver extends BroadcastReceiver {
    /**
     * Both flags belong to this receiver instance and keep their last values between broadcasts;
     * they start false.
     */
    public volatile boolean callRinging = false;
    public volatile boolean callOffhook = false;
    private PreferenceHelper preferences;

    public LockScreenReceiver() {
        preferences = new PreferenceHelper();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Without phone-state permission the call state is not read, so the flags keep whatever
        // they held before, false on a new instance.
        if (LocationSettings.getInstance().isPhoneStatePermissionGranted(context)) {
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            switch (telManager.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    DebugLog.loge("CALL_STATE_RINGING");
                    callRinging = true;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    DebugLog.loge("CALL_STATE_OFFHOOK");
                    callOffhook = true;
                    // An answered call moves from ringing to off-hook, so ringing is cleared and
                    // only callOffhook blocks the lock screen.
                    callRinging = false;
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    DebugLog.loge("CALL_STATE_IDLE");
                    callRinging = false;
                    callOffhook = false;
                    break;
            }
        }

        // All five conditions must hold; if any one fails, for example a screen-on broadcast while
        // a call is ringing, control goes to handleScreenEvent instead.
        if (WeatherUtils.canShowLockScreen(context) && (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_BOOT_COMPLETED)) && !callOffhook && !callRinging
                && preferences.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
            try {
                Intent lockScreenIntent = new Intent(context, LockScreen.class);
                // Stopping first ends any running LockScreen instance, so the start that follows
                // creates the service again.
                context.stopService(lockScreenIntent);
                lockScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startService(lockScreenIntent);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        } else {
            WeatherUtils.handleScreenEvent(context);
        }
    }
}
