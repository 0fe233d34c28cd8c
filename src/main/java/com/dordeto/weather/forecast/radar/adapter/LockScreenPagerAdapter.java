/*
 * Builds the two pages of a weather lock screen shown from a Service. Page 0 has a clock, current
 * conditions, an hourly strip, an unlock bar and a settings dialog; page 1 has detailed conditions
 * plus hourly and daily lists. The constructor stores the weather, works out the time offset used
 * for hourly and sun times, and registers a minute-tick receiver that refreshes page 0's clock
 * through updateClock. Each instantiateItem call inflates one page and binds it from the shared
 * weather field, reading unit and format preferences at bind time; refreshData swaps the weather
 * and getItemPosition makes both pages rebuild. The settings dialog starts or stops the lock
 * service and schedules or cancels three daily alarms whose request codes, 111 to 113,
 * scheduleAlarm and cancelAlarms must share.
 */
package com.dordeto.weather.forecast.radar.adapter;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dordeto.weather.forecast.radar.FeatureFlags;
import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.dordeto.weather.forecast.radar.utils.DateFormatter;
import com.dordeto.weather.forecast.radar.utils.NotificationChecker;
import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.dordeto.weather.forecast.radar.models.weather.Currently;
import com.dordeto.weather.forecast.radar.models.weather.DataDay;
import com.dordeto.weather.forecast.radar.models.weather.DataHour;
import com.dordeto.weather.forecast.radar.models.weather.WeatherEntity;
import com.dordeto.weather.forecast.radar.pro.R;
import com.dordeto.weather.forecast.radar.service.AlarmService;
import com.dordeto.weather.forecast.radar.service.ServiceLockScreen;
import com.dordeto.weather.forecast.radar.weather.ActionListener;
import com.dordeto.weather.forecast.radar.weather.ClickListener;
import com.dordeto.weather.forecast.radar.weather.UnlockBarListener;
import com.dordeto.weather.forecast.radar.weather.UnlockBar;
import com.dordeto.weather.forecast.radar.weather.BannerHolder;
import com.dordeto.weather.forecast.radar.weather.listeners.forecastload.ForecastLoadCallback;
import com.dordeto.weather.forecast.radar.weather.listeners.unlock.UnlockEventListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public class LockScreenPagerAdapter extends PagerAdapter implements ForecastLoadCallback, UnlockEventListener, ActionListener {
    /**
     * Hour-and-minute view of the most recently bound page 0; updateClock writes to it on each
     * minute tick.
     */
    private TextView timeLockView;

    /**
     * An empty interface. The constructor accepts one but never stores or calls it.
     */
    public interface LockScreenListener {
    }

    /**
     * May be null, in which case both pages keep their layout defaults; refreshData replaces it
     * before the pages are rebuilt.
     */
    private WeatherEntity weather;
    private ClickListener actionListener;

    /**
     * Decides whether the daily-notification toggle in the settings dialog can be clicked or
     * changed.
     */
    private NotificationChecker notificationChecker;

    /**
     * Used only in onItemTouch, to stop the pager from taking over a swipe that starts in an
     * hourly list.
     */
    private ViewPager viewPager;
    private Context context;
    /**
     * Receives the unlock and unlock-bar touch events from page 0.
     */
    private UnlockBarListener screenCallback;

    private String locationName;
    /**
     * Offset in milliseconds added to epoch times before formatting. The constructor sets it, and
     * it is then passed to both hourly adapters and used for sunrise and sunset.
     */
    private int timeZoneOffset = 0;
    /**
     * This instance handles the boolean KEY_LOCK_SCREEN value, while the static helpers read and
     * write string-valued keys. Each key must be read back the same way it was written.
     */
    private PreferenceHelper preferences = new PreferenceHelper();

    public LockScreenPagerAdapter(
            Service service,
            WeatherEntity weatherEntity,
            String locationName,
            ClickListener clickListener,
            LockScreenListener lockScreenListener,
            UnlockBarListener callBack,
            NotificationChecker notificationChecker,
            ViewPager viewPager) {
        this.context = service;
        this.weather = weatherEntity;
        this.actionListener = clickListener;
        this.screenCallback = callBack;
        this.locationName = locationName;
        // Registers this adapter with the three BannerHolder listeners; destroyItem removes these
        // registrations.
        BannerHolder.temperatureListener.register(this);
        BannerHolder.distanceListener.register(this);
        BannerHolder.timeFormatListener.register(this);
        this.notificationChecker = notificationChecker;
        this.viewPager = viewPager;
        // ACTION_TIME_TICK is sent once a minute and only reaches receivers registered at run
        // time. This registration lasts until unregisterTimeReceiver is called.
        this.context.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        boolean isNetworkLoad = FeatureFlags.networkWeatherLoad;
        if (weatherEntity != null) {
            try {
                // The offset string is in hours and is scaled to milliseconds. For example, "5.5"
                // gives 5.5 × 3,600,000 = 19,800,000 ms. A string that does not parse leaves the
                // value at 0.
                timeZoneOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException e) { // do nothing
            }
        }

        // the device's own offset wins over the location's offset
        int timeZoneOffsetPhone = TimeZone.getDefault().getRawOffset();
        // Adds the daylight-saving shift when it is in effect now. For example, a raw offset of +1
        // h (3,600,000 ms) with one hour of DST gives 7,200,000 ms.
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            timeZoneOffsetPhone = timeZoneOffsetPhone + TimeZone.getDefault().getDSTSavings();
        }
        // After this comparison, timeZoneOffset always equals the device offset, whatever the
        // weather entity supplied.
        if (timeZoneOffset != timeZoneOffsetPhone) {
            timeZoneOffset = timeZoneOffsetPhone;
        }
    }

    /**
     * Started when the lock-screen toggle in the settings dialog is turned on.
     */
    private void startLockService() {
        context.startService(new Intent(context, ServiceLockScreen.class));
    }

    private void scheduleDailyAlarms() {
        // All three alarms share one random minute and second, so each fires the same distance
        // past its hour.
        int randomMinute = new Random().nextInt(5);
        int randomSecond = new Random().nextInt(59);
        // The arguments map to hour, minute and second in scheduleAlarm: randomMinute + 6 is a
        // minute from 6 to 10 and randomSecond is a second from 0 to 58. For example, 2 and 30
        // fire at 06:08:30, 12:08:30 and 18:08:30.
        scheduleAlarm(111, 6, randomMinute + 6, randomSecond);
        scheduleAlarm(112, 12, randomMinute + 6, randomSecond);
        scheduleAlarm(113, 18, randomMinute + 6, randomSecond);
    }

    /**
     * Called when the lock-screen toggle is turned off, paired with saving false under
     * KEY_LOCK_SCREEN.
     */
    private void stopLockService() {
        context.stopService(new Intent(context, ServiceLockScreen.class));
    }

    /**
     * Binds page 0. Any exception thrown while binding is caught and dropped, so the page keeps
     * whatever had already been set when the exception occurred.
     */
    private void bindBannerViews(final View view, final LockViews viewHolder) {
        try {
            // Both flags are stored as strings. Boolean.parseBoolean returns false for anything
            // other than "true" in any case, including a missing value, so Celsius and 24-hour
            // time are the defaults.
            final boolean isFahrenheitTermperature = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            final boolean isFormat12H = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));

            viewHolder.llNativeLeft = (LinearLayout) view.findViewById(R.id.ll_native_lock_left);
            viewHolder.tvSummary = (TextView) view.findViewById(R.id.tv_summary_lock);
            viewHolder.tvTypeTemperature = (TextView) view.findViewById(R.id.tv_type_temperate_lock);
            viewHolder.tvTimeHour = (TextView) view.findViewById(R.id.tv_time_hour_lock);
            viewHolder.tvTypeTime = (TextView) view.findViewById(R.id.tv_type_time_lock_home);
            viewHolder.tvTimeDay = (TextView) view.findViewById(R.id.tv_time_day_lock);
            viewHolder.tvTemperature = (TextView) view.findViewById(R.id.tv_temperature_lock);
            viewHolder.tvTemperatureMax = (TextView) view.findViewById(R.id.tv_temperature_max_lock);
            viewHolder.tvTemperatureMin = (TextView) view.findViewById(R.id.tv_temperature_min_lock);
            viewHolder.tvWindSpeed = (TextView) view.findViewById(R.id.tv_wind_speed);
            viewHolder.ivThumbnailWeather = (ImageView) view.findViewById(R.id.iv_thumbnail_weather);
            viewHolder.rvHourWeather = (RecyclerView) view.findViewById(R.id.rv_hour_weather);
            viewHolder.ivSetting = (ImageView) view.findViewById(R.id.iv_setting_lock);
            viewHolder.ivCamera = (ImageView) view.findViewById(R.id.iv_camera_lock);
            viewHolder.tvAddress = (TextView) view.findViewById(R.id.tv_address_lock);
            viewHolder.unlockBar = (UnlockBar) view.findViewById(R.id.iv_unlock);
            // These fields keep page 0's clock views so updateClock can reach them from the
            // time-tick receiver. Until this runs, updateClock does nothing.
            timeLockView = viewHolder.tvTimeHour;
            periodLockView = viewHolder.tvTypeTime;
            // Puts the slider back to its start position each time the page is built.
            viewHolder.unlockBar.reset();

            viewHolder.unlockBar.setOnUnlockListener(new UnlockBar.OnUnlockListener() {
                @Override
                public void onUnlock() {
                    if (screenCallback != null) {
                        screenCallback.onUnlock();
                    }
                }
            });

            viewHolder.unlockBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    screenCallback.onUnlockBarTouch();
                    // Returning false leaves the touch unconsumed, so the unlock bar's own
                    // dragging still receives the event after the callback has been told about it.
                    return false;
                }
            });
            viewHolder.ivSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is notified before the dialog is shown, with true as its flag;
                    // the dialog's Done button later notifies it with false.
                    actionListener.onItemClick(v, true);
                    showMenuDialog(viewHolder, v);
                }
            });
            viewHolder.ivCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onItemClick(v, true);
                }
            });

            // With no weather, only the listeners above are attached and the texts stay as the
            // layout defines them.
            if (weather != null) {
                Currently currently = weather.getCurrently();
                // The first daily entry supplies the day's high and low. An empty daily list
                // throws here and is absorbed by the catch below.
                DataDay dataDay = weather.getDaily().getData().get(0);
                viewHolder.unlockBar.setContentDescription("Gif");
                viewHolder.tvAddress.setText(locationName);
                viewHolder.tvTimeDay.setText(DateFormatter.getCurrentDate(context));
                viewHolder.tvSummary.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
                viewHolder.ivThumbnailWeather.setImageResource(WeatherUtils.getIconResource(currently.getIcon()));
                // Fills the clock at once instead of waiting up to a minute for the next tick.
                updateClock();
                // The wind unit preference selects 0 for km/h (the default), 1 for the raw value
                // with a mi/h suffix, and anything else for m/s. The 1 branch shows the value
                // unconverted, so the source speed is in miles per hour.
                int windSpeedType = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
                if (windSpeedType == 0) {
                    viewHolder.tvWindSpeed.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + context.getString(R.string.distance_km));
                } else if (windSpeedType == 1) {
                    viewHolder.tvWindSpeed.setText(Math.round(currently.getWindSpeed()) + " mi/h");
                } else {
                    viewHolder.tvWindSpeed.setText(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed())) + " " + context.getString(R.string.distance_mpers));
                }

                // The Fahrenheit branch shows the values unconverted, so the source temperatures
                // are in °F.
                if (isFahrenheitTermperature) {
                    viewHolder.tvTemperature.setText(Math.round(currently.getTemperature()) + "");
                    viewHolder.tvTemperatureMin.setText(context.getString(R.string.max_temperature) + Math.round(dataDay.getTemperatureMax()));
                    viewHolder.tvTemperatureMax.setText(context.getString(R.string.min_temperature) + Math.round(dataDay.getTemperatureMin()));
                    viewHolder.tvTypeTemperature.setText("f");
                } else {
                    viewHolder.tvTypeTemperature.setText("c");
                    boolean belowTen = Math.round(WeatherUtils.toCelsius(currently.getTemperature())) < 10;
                    boolean aboveZero = Math.round(WeatherUtils.toCelsius(currently.getTemperature())) > 0;
                    // Rounded Celsius values from 1 to 9 get a leading zero. For example, 5.4
                    // rounds to 5 and shows "05", while 0, negatives such as -3, and 10 and above
                    // are shown as they are.
                    boolean isSingleDigit = belowTen & aboveZero;
                    if (isSingleDigit) {
                        viewHolder.tvTemperature.setText("0" + Math.round(WeatherUtils.toCelsius(currently.getTemperature())));
                    } else {
                        viewHolder.tvTemperature.setText(Math.round(WeatherUtils.toCelsius(currently.getTemperature())) + "");
                    }

                    viewHolder.tvTemperatureMin.setText(context.getString(R.string.max_temperature) + Math.round(WeatherUtils.toCelsius(dataDay.getTemperatureMax())));
                    viewHolder.tvTemperatureMax.setText(context.getString(R.string.min_temperature) + Math.round(WeatherUtils.toCelsius(dataDay.getTemperatureMin())));
                }

                ArrayList<DataHour> hours = weather.getHourly().getData();
                // Hourly rows are shifted by timeZoneOffset, which is the device offset (see
                // constructor). Passing this lets the row adapter call back into onItemTouch.
                RecyclerView.Adapter<HourAdapter.HourViewHolder> hourAdapter = new HourAdapter(
                        context,
                        hours,
                        timeZoneOffset,
                        isFahrenheitTermperature,
                        isFormat12H, null, this);
                // A horizontal strip, which is why onItemTouch has to keep the pager from stealing
                // horizontal swipes.
                LinearLayoutManager hourLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                viewHolder.rvHourWeather.setLayoutManager(hourLayoutManager);
                viewHolder.rvHourWeather.setItemAnimator(new DefaultItemAnimator());
                viewHolder.rvHourWeather.setAdapter(hourAdapter);
                hourAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The dialog is built once per LockViews and reused. Each call re-reads both toggle states
     * from preferences and attaches fresh change listeners before showing it.
     */
    private void showMenuDialog(final LockViews viewHolder, View v) {
        if (viewHolder.menuDialog == null) {
            viewHolder.menuDialog = new Dialog(context);
            // A transparent window background lets the inflated layout's own shape show instead of
            // the default dialog frame.
            viewHolder.menuDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
            View innerView = inflater.inflate(R.layout.dialog_rename, null);

            // Window features must be requested before content is set, so this call has to stay
            // ahead of setContentView.
            viewHolder.menuDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // TYPE_SYSTEM_ALERT lets the dialog show over the lock screen from a Service context,
            // which has no activity window; from Android 8 that type is TYPE_APPLICATION_OVERLAY.
            // It needs the overlay permission.
            viewHolder.menuDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            viewHolder.menuDialog.setContentView(innerView);
            viewHolder.menuDialog.setCancelable(true);
            WeatherUtils.setDialogSize(context, innerView, 90, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        ToggleButton tgLockScreenMenu = (ToggleButton) viewHolder.menuDialog.findViewById(R.id.tg_lock_screen_menu);
        ToggleButton tgNotifiMenu = (ToggleButton) viewHolder.menuDialog.findViewById(R.id.tg_notifi_screen_menu);
        TextView tvDoneLock = (TextView) viewHolder.menuDialog.findViewById(R.id.tvDoneLock);

        // The daily-notification flag is kept as the string "true" or "false", matching
        // saveStringSPR in the listener below.
        tgNotifiMenu.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context)));
        tgLockScreenMenu.setChecked(preferences.getBooleanSPR("KEY_LOCK_SCREEN", context));

        // When notifications are off, the toggle shows its stored state but ignores taps.
        if (this.notificationChecker.isNotificationEnabled()) {
            tgNotifiMenu.setClickable(true);
        } else {
            tgNotifiMenu.setClickable(false);
        }

        tgLockScreenMenu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each change both starts or stops the service and saves the matching
                // KEY_LOCK_SCREEN value, so the stored flag follows the service state.
                if (isChecked) {
                    startLockService();
                    preferences.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
                } else {
                    stopLockService();
                    preferences.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
                }
            }
        });

        tgNotifiMenu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Notifications are checked again when the toggle changes. If they are off, a
                // toast is shown and neither the alarms nor the preference are changed.
                if (notificationChecker.isNotificationEnabled()) {
                    if (isChecked) {
                        scheduleDailyAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", context);
                    } else {
                        cancelAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", context);
                    }
                } else {
                    Toast.makeText(context, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });

        tvDoneLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the listener is notified, the dialog is closed and the unlock action is
                // broadcast.
                actionListener.onItemClick(v, false);
                viewHolder.menuDialog.dismiss();
                sendUnlockBroadcast();
            }
        });
        viewHolder.menuDialog.show();
    }

    /**
     * Rebuilds PendingIntents with the same AlarmService component and request codes 111, 112 and
     * 113 used by scheduleAlarm. Intent matching ignores extras, so these match the scheduled
     * alarms even without the hour and minute.
     */
    private void cancelAlarms() {
        Intent intent = new Intent(context, AlarmService.class);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(context, 111, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent pendingIntent2 = PendingIntent.getService(context, 112, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent pendingIntent3 = PendingIntent.getService(context, 113, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
        alarmManager.cancel(pendingIntent2);
        alarmManager.cancel(pendingIntent3);
    }

    private void sendUnlockBroadcast() {
        // Sent as an implicit broadcast carrying only the action string and no extras.
        Intent intent = new Intent("com.dordeto.weather.forecast.radar.unlock");
        context.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread once a minute while registered, which lets it set view text
     * directly.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateClock();
        }
    };
    /**
     * Shows the AM/PM marker in 12-hour mode and is cleared in 24-hour mode.
     */
    private TextView periodLockView;

    @Override
    public void updateClock() {
        // Does nothing until page 0 has been bound, because both view fields are set only in
        // bindBannerViews.
        if (timeLockView != null && periodLockView != null) {
            try {
                boolean isFormat12H = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
                // The format is re-read on every tick, so a change to the 12/24-hour setting
                // appears within a minute. For example, 14:05 shows "14:05" with an empty marker,
                // or "02:05" with the locale's PM marker.
                if (!isFormat12H) {
                    timeLockView.setText(UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    periodLockView.setText("");
                } else {
                    String timeString = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm");
                    String periodString = UtilsLib.getDateTime(System.currentTimeMillis(), "a");
                    timeLockView.setText(timeString);
                    periodLockView.setText(periodString);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * The owner must call this when the adapter is no longer used. A second call makes
     * unregisterReceiver throw IllegalArgumentException, which is caught and logged.
     */
    public void unregisterTimeReceiver() {
        try {
            context.unregisterReceiver(timeTickReceiver);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Takes the weather to show and tells the pager that the pages have changed; getItemPosition
     * makes it build both pages again from that weather.
     */
    public void refreshData(WeatherEntity weatherEntity) {
        this.weather = weatherEntity;
        notifyDataSetChanged();
    }

    /**
     * POSITION_NONE tells the ViewPager that no existing page is still valid, so
     * notifyDataSetChanged destroys both pages and calls instantiateItem again.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * The load callbacks leave the pages untouched; new weather reaches the pages only through
     * refreshData.
     */
    @Override
    public void onLoadStart() {
    }

    @Override
    public void onLoadEnd() {
    }

    public void onLoadFailed() {
    }

    /**
     * Position 0 is the banner page with the clock and unlock bar, and position 1 is the detailed
     * home page.
     */
    @Override
    public int getCount() {
        return 2;
    }

    /**
     * Called by the hourly adapters when a row is touched. The disallow flag lasts for the current
     * gesture and is cleared on the next down event, so the pager swipes normally afterward.
     */
    @Override
    public void onItemTouch(View v, int position) {
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Returned unattached for any position other than 0 or 1.
        View view = new View(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        switch (position) {
            case 0:
                view = inflater.inflate(R.layout.fragment_lock_screen_banner, null);
                // Pages are added in the order they are built: when the pages are built again
                // while page 1 is shown, page 1 comes first.
                container.addView(view);
                // Each build gets a new LockViews, so a rebuilt page also gets a new settings
                // dialog.
                bindBannerViews(view, new LockViews());
                break;
            case 1:
                view = inflater.inflate(R.layout.fragment_lock_screen_home, null);
                container.addView(view);
                bindHomeViews(view, new LockViews());
                break;
        }
        return view;
    }

    /**
     * Binds page 1. With no weather it returns before any listener is attached. It has no
     * try/catch, so exceptions here reach instantiateItem.
     */
    private void bindHomeViews(View view, LockViews viewHolder) {
        if (weather == null) {
            return;
        }
        final boolean isFahrenheitTermperature = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        boolean isFormat12H = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        viewHolder.llNativeAdTop = (LinearLayout) view.findViewById(R.id.ll_native_adview_lock_top);
        viewHolder.llNativeAdBottom = (LinearLayout) view.findViewById(R.id.ll_native_adview_lock_botton);
        viewHolder.tvTemperatureDetails = (TextView) view.findViewById(R.id.tv_temperature_lock_details);
        viewHolder.tvTypeTemperatureDetails = (TextView) view.findViewById(R.id.tv_type_temperature_details);
        viewHolder.tvTemperatureMaxDetails = (TextView) view.findViewById(R.id.tv_temperature_max_lock_details);
        viewHolder.tvTemperatureMinDetails = (TextView) view.findViewById(R.id.tv_temperature_min_lock_details);
        viewHolder.tvWindDetails = (TextView) view.findViewById(R.id.tv_wind_details);
        viewHolder.tvWindSpeedDetails = (TextView) view.findViewById(R.id.tv_wind_speed_details);
        viewHolder.tvSummaryDetails = (TextView) view.findViewById(R.id.tv_summary_details);
        viewHolder.ivPrecipType = (ImageView) view.findViewById(R.id.iv_precip_type_lock_details);
        viewHolder.rvDayDetails = (RecyclerView) view.findViewById(R.id.rv_day_lock_details);
        viewHolder.rvHourDetails = (RecyclerView) view.findViewById(R.id.rv_hour_lock_details);

        viewHolder.tvNameLock = (TextView) view.findViewById(R.id.tv_name_lock);
        viewHolder.tvHumidity = (TextView) view.findViewById(R.id.tvHumidityLock);
        viewHolder.tvPrecipitation = (TextView) view.findViewById(R.id.tvPrecipitationLock);
        viewHolder.tvWindChill = (TextView) view.findViewById(R.id.tvWindChillLock);
        viewHolder.tvSunrise = (TextView) view.findViewById(R.id.tvSunriseLock);
        viewHolder.tvDewPoint = (TextView) view.findViewById(R.id.tvDewPointLock);
        viewHolder.tvCloudCover = (TextView) view.findViewById(R.id.tvCloudCoverLock);
        viewHolder.tvPressure = (TextView) view.findViewById(R.id.tvPressureLock);
        viewHolder.tvSunset = (TextView) view.findViewById(R.id.tvSunsetLock);
        viewHolder.ivWeatherDetails = (ImageView) view.findViewById(R.id.iv_weather_details_lock);
        viewHolder.ivShare = (ImageView) view.findViewById(R.id.iv_share_details_lock);
        viewHolder.ivRate = (ImageView) view.findViewById(R.id.iv_rate_details_lock);

        Currently currently = weather.getCurrently();
        ArrayList<DataDay> listDay = weather.getDaily().getData();
        ArrayList<DataHour> listHour = weather.getHourly().getData();
        // The same object as listDay.get(0), which also supplies sunrise and sunset below.
        DataDay dataDay = weather.getDaily().getData().get(0);

        String timezone = weather.getTimezone();
        viewHolder.tvNameLock.setText(locationName);
        viewHolder.tvNameLock.setSelected(true);
        viewHolder.ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onItemClick(v, true);
            }
        });
        viewHolder.ivRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onItemClick(v, true);
            }
        });
        // Cloud cover and humidity arrive as fractions and are scaled to whole percents, so 0.63
        // shows "63 %".
        viewHolder.tvCloudCover.setText(Math.round(currently.getCloudCover() * 100.0) + " %");
        viewHolder.ivPrecipType.setImageResource(WeatherUtils.getIconResource(currently.getIcon()));
        viewHolder.ivWeatherDetails.setImageResource(WeatherUtils.getIconResource(currently.getIcon()));
        viewHolder.tvHumidity.setText(Math.round(currently.getHumidity() * 100.0) + " %");
        // The pressure unit defaults to 1, which shows the raw value rounded in hPa, so the source
        // pressure is in hPa. The other branches pass the unrounded value through a converter.
        int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", context, 1);

        if (pressureUnit == 0) {
            viewHolder.tvPressure.setText(WeatherUtils.hpaToMmHg(currently.getPressure()) + " " + context.getString(R.string.mmhg_str));
        } else if (pressureUnit == 1) {
            viewHolder.tvPressure.setText(Math.round(currently.getPressure()) + " " + context.getString(R.string.hpa_str));
        } else if (pressureUnit == 2) {
            viewHolder.tvPressure.setText(WeatherUtils.hpaToAtm(currently.getPressure()) + " " + context.getString(R.string.atm_str));
        } else {
            viewHolder.tvPressure.setText(WeatherUtils.hpaToMbar(currently.getPressure()) + " " + context.getString(R.string.mbar_str));
        }
        // Dew point arrives in °F like the temperatures, so it is converted when Celsius is set.
        viewHolder.tvDewPoint.setText(Math.round(isFahrenheitTermperature ? currently.getDewPoint()
                : WeatherUtils.toCelsius(currently.getDewPoint())) + "");
        viewHolder.tvSummaryDetails.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
        viewHolder.tvWindDetails.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), context));

        if (!isFormat12H) {
            // The daily times are epoch seconds. Multiplying by the long literal 1000L keeps the
            // product from overflowing an int: 1,700,000,000 × 1000 is far beyond 2,147,483,647.
            // The result is then shifted by timeZoneOffset before formatting.
            viewHolder.tvSunrise.setText(DateFormatter.format(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timeZoneOffset, "HH:mm"));
            viewHolder.tvSunset.setText(DateFormatter.format(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timeZoneOffset, "HH:mm"));
        } else {
            // The 12-hour pattern adds the AM/PM marker on the same line, while page 0 splits it
            // into a separate view.
            viewHolder.tvSunrise.setText(DateFormatter.format(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timeZoneOffset, "hh:mm a"));
            viewHolder.tvSunset.setText(DateFormatter.format(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timeZoneOffset, "hh:mm a"));
        }

        // Reads the same wind unit key as page 0, with the same three-way choice and the same
        // default of 0.
        int windUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
        if (windUnit == 0) {
            viewHolder.tvWindSpeedDetails.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + " " + context.getString(R.string.distance_km));
        } else if (windUnit == 1) {
            viewHolder.tvWindSpeedDetails.setText(Math.round(currently.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
        } else {
            viewHolder.tvWindSpeedDetails.setText(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed())) + " " + context.getString(R.string.distance_mpers));
        }

        int precipitationUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0);
        if (precipitationUnit == 0) {
            // The "#" digits drop trailing zeros, so 2.5 shows "2.5" and 3.0 shows "3", with at
            // most six decimals.
            DecimalFormat decimalFormat = new DecimalFormat("#.######");
            viewHolder.tvPrecipitation.setText(decimalFormat.format(WeatherUtils.inchToMm(currently.getPrecipIntensity())) + " " + context.getString(R.string.mm_str));
        } else {
            // The inch branch shows the raw intensity with exactly four decimals, so 0.1 shows
            // "0.1000". String.format uses the default locale, which decides the decimal
            // separator.
            viewHolder.tvPrecipitation.setText(String.format("%.4f", currently.getPrecipIntensity()) + context.getString(R.string.inch_str));
        }
        if (isFahrenheitTermperature) {
            // The apparent temperature fills the wind-chill view and follows the same °F or °C
            // rule as the other temperatures.
            viewHolder.tvWindChill.setText(Math.round(currently.getApparentTemperature()) + "");
            viewHolder.tvTypeTemperatureDetails.setText("f");
            viewHolder.tvTemperatureDetails.setText(Math.round(currently.getTemperature()) + "");
            viewHolder.tvTemperatureMinDetails.setText(Math.round(dataDay.getTemperatureMin()) + "");
            viewHolder.tvTemperatureMaxDetails.setText(Math.round(dataDay.getTemperatureMax()) + "");
        } else {
            viewHolder.tvWindChill.setText(Math.round(WeatherUtils.toCelsius(currently.getApparentTemperature())) + "");
            viewHolder.tvTypeTemperatureDetails.setText("c");
            // The same leading-zero rule as page 0: only rounded values from 1 to 9 get a "0"
            // prefix.
            boolean isSingleDigit = Math.round(WeatherUtils.toCelsius(currently.getTemperature())) < 10L
                    & Math.round(WeatherUtils.toCelsius(currently.getTemperature())) > 0;
            if (isSingleDigit) {
                viewHolder.tvTemperatureDetails.setText("0" + Math.round(WeatherUtils.toCelsius(currently.getTemperature())));
            } else {
                viewHolder.tvTemperatureDetails.setText(Math.round(WeatherUtils.toCelsius(currently.getTemperature())) + "");
            }
            viewHolder.tvTemperatureMinDetails.setText(Math.round(WeatherUtils.toCelsius(dataDay.getTemperatureMin())) + "");
            viewHolder.tvTemperatureMaxDetails.setText(Math.round(WeatherUtils.toCelsius(dataDay.getTemperatureMax())) + "");
        }

        // Built with the same arguments as page 0's strip, including this adapter as the touch
        // target.
        RecyclerView.Adapter<HourAdapter.HourViewHolder> hourAdapter = new HourAdapter(context,
                listHour,
                timeZoneOffset,
                isFahrenheitTermperature,
                isFormat12H, null, this);
        LinearLayoutManager hourLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        viewHolder.rvHourDetails.setLayoutManager(hourLayoutManager);
        viewHolder.rvHourDetails.setItemAnimator(new DefaultItemAnimator());
        viewHolder.rvHourDetails.setAdapter(hourAdapter);
        hourAdapter.notifyDataSetChanged();

        // The daily list receives the weather's timezone string, while the hourly list receives
        // the numeric device offset.
        RecyclerView.Adapter<WeeklyForecastAdapter.DayViewHolder> dayAdapter = new WeeklyForecastAdapter(context, listDay, timezone, isFahrenheitTermperature, null, null);
        LinearLayoutManager dayLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);

        viewHolder.rvDayDetails.setLayoutManager(dayLayoutManager);
        viewHolder.rvDayDetails.setItemAnimator(new DefaultItemAnimator());
        viewHolder.rvDayDetails.setNestedScrollingEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The 600-pixel minimum height is applied only on API 23 and above.
            viewHolder.rvDayDetails.setMinimumHeight(600);
        }
        viewHolder.rvDayDetails.setAdapter(dayAdapter);
        dayAdapter.notifyDataSetChanged();
    }

    /**
     * The hour and minute travel to AlarmService as HOUR_OF_DAY and MINUTE. If the time is
     * already past today, the first alarm is tomorrow's.
     */
    private void scheduleAlarm(int id, int hour, int minute, int second) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("HOUR_OF_DAY", hour);
        intent.putExtra("MINUTE", minute);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The request code keeps the three daily PendingIntents apart even though their intents
        // differ only in extras. cancelAlarms depends on these same codes.
        PendingIntent pIntent = PendingIntent.getService(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Starts from the current moment in the default time zone. Only the hour, minute and
        // second are replaced, so the milliseconds keep their current value.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // RTC_WAKEUP fires by wall-clock time and wakes the device. Repeating alarms set this way
        // are inexact on Android 4.4 and later, so each day's delivery may drift.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pIntent);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so identity is the whole test.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
        // Runs for every page the pager destroys, including each rebuild triggered by refreshData.
        BannerHolder.temperatureListener.unregister(this);
        BannerHolder.distanceListener.unregister(this);
        BannerHolder.timeFormatListener.unregister(this);
    }

    /**
     * One holder per built page. The banner page fills the clock, summary, unlock and hourly
     * fields; the home page fills the details, sun, pressure and list fields; the rest stay null.
     */
    private class LockViews {
        TextView tvNameLock;
        TextView tvTimeHour;
        TextView tvTypeTime;
        TextView tvTimeDay;
        TextView tvTypeTemperature;
        TextView tvTemperature;
        LinearLayout llNativeLeft;
        RecyclerView rvHourWeather;
        ImageView ivCamera;
        ImageView ivSetting;
        UnlockBar unlockBar;
        ImageView ivThumbnailWeather;
        TextView tvSummary;
        TextView tvAddress;
        TextView tvWindSpeed;
        TextView tvTemperatureMin;
        TextView tvTemperatureMax;
        TextView tvTemperatureDetails;
        TextView tvTypeTemperatureDetails;
        TextView tvTemperatureMaxDetails;
        TextView tvTemperatureMinDetails;
        TextView tvWindSpeedDetails;
        TextView tvWindDetails;
        TextView tvSummaryDetails;
        ImageView ivPrecipType;
        ImageView ivWeatherDetails;
        TextView tvPrecipitation;
        TextView tvWindChill;
        TextView tvSunrise;
        TextView tvDewPoint;
        TextView tvCloudCover;
        TextView tvPressure;
        ImageView ivShare;
        ImageView ivRate;
        TextView tvSunset;
        RecyclerView rvHourDetails;
        RecyclerView rvDayDetails;
        LinearLayout llNativeAdTop;
        LinearLayout llNativeAdBottom;
        TextView tvHumidity;
        /**
         * Created on first use by showMenuDialog and kept for later openings from the same page.
         */
        private Dialog menuDialog;
    }
}
