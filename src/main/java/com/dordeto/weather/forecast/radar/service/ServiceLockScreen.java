package com.dordeto.weather.forecast.radar.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.dordeto.weather.forecast.radar.pro.R;

/**
 * Keeps the lock screen armed while KEY_LOCK_SCREEN is on. Screen on and off broadcasts reach only
 * receivers registered in code, so this service holds a LockScreenReceiver for them from creation
 * to destruction; the receiver then starts LockScreen when the screen comes on. The service is
 * sticky, and from Android 8 it runs in the foreground with a quiet notification so the system
 * keeps it alive.
 */
public class ServiceLockScreen extends Service {
    private static final String CHANNEL_ID = "lock_screen_service";
    private static final int NOTIFICATION_ID = 1301;

    private LockScreenReceiver lockScreenReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        lockScreenReceiver = new LockScreenReceiver();
        registerReceiver(lockScreenReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (lockScreenReceiver != null) {
            unregisterReceiver(lockScreenReceiver);
            lockScreenReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Low-importance notification on its own channel (Android 8 and later only).
     */
    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_cloudy)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.msg_lock_screen_on))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build();
    }
}
