/*
 * A settings screen for temperature, time format, precipitation, wind speed and pressure units,
 * plus lock-screen, daily-notification and ongoing-notification switches. onCreate first checks a
 * remembered flag and may go straight to MainActivity; otherwise it wires the views and
 * loadSettingValues fills them from stored preferences. Each unit row opens a tooltip dropdown,
 * and picking an option changes only the in-memory Settings object and the row label. Nothing is
 * stored until Done, which writes every value back, sets or cancels the AlarmManager alarms,
 * notifies the BannerHolder listeners and closes the screen. At most one dropdown is open at a
 * time, because every opener calls dismissDropdowns first.
 */
package com.dordeto.weather.forecast.radar.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;

import com.dordeto.weather.forecast.radar.MainActivity;
import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.dordeto.weather.forecast.radar.utils.NotificationChecker;
import com.dordeto.weather.forecast.radar.utils.ScreenUtils;
import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.dordeto.weather.forecast.radar.models.LocationNetwork;
import com.dordeto.weather.forecast.radar.models.Settings;
import com.dordeto.weather.forecast.radar.network.LocationDetector;
import com.dordeto.weather.forecast.radar.network.RequestType;
import com.dordeto.weather.forecast.radar.pro.R;
import com.dordeto.weather.forecast.radar.service.AlarmService;
import com.dordeto.weather.forecast.radar.service.NotificationService;
import com.dordeto.weather.forecast.radar.weather.BannerHolder;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import common.effects.transitions.ActivityTransitions;

import java.util.Calendar;
import java.util.Random;

/**
 * Implements the tooltip click listener so that tapping a dropdown's own body clears the matching
 * tooltip field through onToolTipViewClicked.
 */
public class SettingActivity extends BaseActivity implements ToolTipView.OnToolTipViewClickedListener {

    /**
     * Each of the five tooltip fields is null while its dropdown is closed; the row click handlers
     * test that null to decide whether to open or close.
     */
    private ToolTipView timeTooltip;
    private ToolTipView tempTooltip;
    private ToolTipView precipitationTooltip;
    private ToolTipView windSpeedTooltip;
    private ToolTipView pressureTooltip;
    /**
     * Holds the choices being edited; loadSettingValues seeds it and the Done handler writes it
     * out, so leaving by Back discards every change made here.
     */
    private Settings settings = new Settings();
    private ToggleButton lockScreenToggle;
    private LinearLayout tempSettingLayout;
    private LinearLayout timeSettingLayout;
    private LinearLayout precipitationSettingLayout;
    private LinearLayout windSpeedSettingLayout;
    private LinearLayout pressureSettingLayout;
    private ToolTipRelativeLayout tooltipLayout;
    private TextView tempText;
    private TextView timeText;
    private TextView precipitationText;
    private TextView windSpeedText;
    private TextView pressureText;
    private ScrollView settingScroll;
    private Toolbar toolbar;
    private LinearLayout statusBarOverlay;
    private LinearLayout mainView;
    /**
     * True only when the launching intent carries key_resetting_unit as true; it skips the
     * remembered-redirect in onCreate and switches loadSettingValues to the reduced layout with a
     * toolbar.
     */
    private boolean isResettingUnit = false;
    /**
     * Used in onCreate to decide whether the notification toggles can be clicked, and again in the
     * Done handler before any alarm is set or cancelled.
     */
    private NotificationChecker notificationHelper;
    ToggleButton dailyNotificationToggle;
    ToggleButton ongoingNotificationToggle;
    /**
     * Instance used for the boolean read and save calls, while the string, int and object calls go
     * through static PreferenceHelper methods.
     */
    private PreferenceHelper preferenceHelper = new PreferenceHelper();


    /**
     * Schedules three daily alarms, with request codes 111, 112 and 113, at hours 6, 12 and 18.
     * The random value minute (6..10) goes into the minute parameter of scheduleAlarmAt, and
     * second (0..58) goes into the second parameter. For example, nextInt(5)=2 and nextInt(59)=30
     * give 06:08:30, 12:08:30 and 18:08:30. The same offset is shared by all three, so they stay
     * six hours apart.
     */
    private void scheduleDailyAlarms() {
        Random random = new Random();
        int minute = random.nextInt(5);
        int second = random.nextInt(59);
        minute = 6 + minute;
        scheduleAlarmAt(111, 6, minute, second);
        scheduleAlarmAt(112, 12, minute, second);
        scheduleAlarmAt(113, 18, minute, second);
    }

    /**
     * Sets a repeating alarm for NotificationService that first fires immediately (the current
     * time) and then every 1000*60*30 = 1,800,000 ms, i.e. 30 minutes. It uses request code 0 with
     * FLAG_CANCEL_CURRENT, so calling it again replaces the earlier PendingIntent instead of
     * adding a second alarm. cancelNotificationService must build the same intent with the same
     * code 0 to stop it.
     */
    private void startNotificationService() {
        Intent notifAlarmIntent = new Intent(getActivityContext(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getActivityContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingNotif =
                PendingIntent.getService(getActivityContext(), 0, notifAlarmIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar cal = Calendar.getInstance();
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                (1000 * 60 * 30), pendingNotif);
    }

    /**
     * Builds a vertical list with a Celsius and a Fahrenheit option and anchors it as a tooltip to
     * img_temp_dropdown. Each option sets the row label to its own text, sets
     * settings.isTemperatureF (false for C, true for F) and closes the tooltip. Nothing is stored
     * here; the value is written only by the Done handler under KEY_FAHRENHEIT_TEMPERATURE.
     */
    private void showTempDropdown() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView celsiusOption = new TextView(this);
        celsiusOption.setText(getString(R.string.C));
        celsiusOption.setTextColor(Color.parseColor("#E91E63"));
        celsiusOption.setPadding(50, 10, 50, 10);
        layout.addView(celsiusOption);
        celsiusOption.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                tempText.setText(celsiusOption.getText());
                settings.isTemperatureF = false;
                if (tempTooltip != null)
                    tempTooltip.remove();
                // Nulling the field lets the next tap on the temperature row open a new dropdown
                // instead of trying to close this one.
                tempTooltip = null;
            }
        });

        TextView fahrenheitOption = new TextView(this);
        fahrenheitOption.setText(getString(R.string.F));
        fahrenheitOption.setTextColor(Color.parseColor("#E91E63"));
        layout.addView(fahrenheitOption);
        fahrenheitOption.setPadding(50, 10, 50, 10);
        fahrenheitOption.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                tempText.setText(fahrenheitOption.getText());
                settings.isTemperatureF = true;
                if (tempTooltip != null)
                    tempTooltip.remove();
                tempTooltip = null;
            }
        });


        // tooltipLayout must already be assigned; onCreate sets it before any row listener can
        // fire, so this call has a parent to show into.
        ToolTip toolTip = new ToolTip();
        toolTip.withContentView(layout);
        tempTooltip = tooltipLayout.showToolTipForView(toolTip, findViewById(R.id.img_temp_dropdown));
        tempTooltip.setOnToolTipViewClickedListener(this);
    }

    /**
     * Same pattern as the temperature dropdown, for 12-hour versus 24-hour time: the 12-hour
     * option sets settings.isTimeFormat12 to true and the 24-hour option sets it to false, with
     * the chosen text copied to the time row label.
     */
    private void showTimeDropdown() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView timeHour12 = new TextView(this);
        timeHour12.setText(getString(R.string.TwelveHour));
        timeHour12.setTextColor(Color.parseColor("#E91E63"));
        timeHour12.setPadding(50, 10, 50, 10);
        layout.addView(timeHour12);
        timeHour12.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                timeText.setText(timeHour12.getText());
                settings.isTimeFormat12 = true;
                if (timeTooltip != null)
                    timeTooltip.remove();
                timeTooltip = null;
            }
        });

        TextView timeHour24 = new TextView(this);
        timeHour24.setText(getString(R.string.TwentyFourHour));
        timeHour24.setTextColor(Color.parseColor("#E91E63"));
        layout.addView(timeHour24);
        timeHour24.setPadding(50, 10, 50, 10);
        timeHour24.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                timeText.setText(timeHour24.getText());
                settings.isTimeFormat12 = false;
                // Here the field is cleared only inside the null check, which gives the same end
                // state as the other handlers, since a null field stays null.
                if (timeTooltip != null) {
                    timeTooltip.remove();
                    timeTooltip = null;
                }
            }
        });


        ToolTip toolTip = new ToolTip();
        toolTip.withContentView(layout);
        timeTooltip = tooltipLayout.showToolTipForView(toolTip, findViewById(R.id.img_time_dropdown));
        timeTooltip.setOnToolTipViewClickedListener(this);

    }

    /**
     * Offers three wind speed options whose codes are 0 for km, 1 for mi and 2 for m/s. These
     * codes are the values loadSettingValues maps back to labels from key_wind_speed_unit, so
     * changing the order or numbering here also requires changing that mapping.
     */
    private void showWindSpeedDropdown() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView windSpeedKm = new TextView(this);
        windSpeedKm.setText(getString(R.string.distance_km));
        windSpeedKm.setTextColor(Color.parseColor("#E91E63"));
        windSpeedKm.setPadding(50, 10, 50, 10);
        layout.addView(windSpeedKm);
        windSpeedKm.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                windSpeedText.setText(windSpeedKm.getText());
                settings.windSpeedUnit = 0;
                if (windSpeedTooltip != null)
                    windSpeedTooltip.remove();
                windSpeedTooltip = null;
            }
        });

        TextView windSpeedMp = new TextView(this);
        windSpeedMp.setText(getString(R.string.distance_mi));
        windSpeedMp.setTextColor(Color.parseColor("#E91E63"));
        layout.addView(windSpeedMp);
        windSpeedMp.setPadding(50, 10, 50, 10);
        windSpeedMp.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                windSpeedText.setText(windSpeedMp.getText());
                settings.windSpeedUnit = 1;
                if (windSpeedTooltip != null)
                    windSpeedTooltip.remove();
                windSpeedTooltip = null;
            }
        });

        TextView windSpeedMpers = new TextView(this);
        windSpeedMpers.setText(getString(R.string.distance_mpers));
        windSpeedMpers.setTextColor(Color.parseColor("#E91E63"));
        layout.addView(windSpeedMpers);
        windSpeedMpers.setPadding(50, 10, 50, 10);
        windSpeedMpers.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                windSpeedText.setText(windSpeedMpers.getText());
                settings.windSpeedUnit = 2;
                if (windSpeedTooltip != null)
                    windSpeedTooltip.remove();
                windSpeedTooltip = null;
            }
        });


        ToolTip toolTip = new ToolTip();
        toolTip.withContentView(layout);
        windSpeedTooltip = tooltipLayout.showToolTipForView(toolTip, findViewById(R.id.img_wind_speed_dropdown));
        windSpeedTooltip.setOnToolTipViewClickedListener(this);

    }

    /**
     * For request code 1102, if overlay drawing is still not allowed when the result comes back,
     * the lock toggle is unchecked. That setChecked(false) runs the toggle's listener, which sets
     * settings.isLockScreen to false and makes no new permission request, because isChecked is
     * false.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 1102) {
            if (!WeatherUtils.canDrawOverlays(this)) {
                lockScreenToggle.setChecked(false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
    }

    /**
     * The order matters. The content view must be set before the remembered-redirect, and that
     * redirect returns before any field is looked up. When it fires, every view field stays null
     * and none of the listeners below are registered.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            ActivityTransitions.init(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setContentView(R.layout.activity_setting);
        try {
            // getExtras() can be null when the activity is started without extras; the resulting
            // exception is caught and isResettingUnit keeps its default of false.
            isResettingUnit = getIntent().getExtras().getBoolean("key_resetting_unit");
        } catch (final Exception ex) {
        }
        // Only a normal launch may skip straight to MainActivity; a unit reset always shows the
        // screen, even when KEY_REMEMBER is true.
        if (!isResettingUnit) {
            if (openMainIfRemembered()) {
                return;
            }
        }

        notificationHelper = new NotificationChecker(getActivityContext());
        final TextView btnDone = findViewById(R.id.tvDone);
        lockScreenToggle = findViewById(R.id.tgLock_settings);
        tempSettingLayout = findViewById(R.id.layout_temp_setting);
        timeSettingLayout = findViewById(R.id.layout_time_setting);
        precipitationSettingLayout = findViewById(R.id.layout_precipitation_setting_setting);
        windSpeedSettingLayout = findViewById(R.id.layout_wind_speed_setting_setting);
        pressureSettingLayout = findViewById(R.id.layout_pressure_setting);
        dailyNotificationToggle = findViewById(R.id.tgNotifi_settings);
        ongoingNotificationToggle = findViewById(R.id.tg_notifi_second_settings);
        tempText = findViewById(R.id.txt_temp_setting);
        timeText = findViewById(R.id.txt_time_setting);
        precipitationText = findViewById(R.id.txt_precipitation_setting);
        windSpeedText = findViewById(R.id.txt_wind_speed_setting);
        pressureText = findViewById(R.id.txt_pressure_setting);
        settingScroll = findViewById(R.id.setting_scroll);
        toolbar = findViewById(R.id.toolbar);
        mainView = findViewById(R.id.main_view);
        statusBarOverlay = findViewById(R.id.status_bar_overlay);

        // Checking the lock switch without overlay permission starts the permission request, but
        // the setting is recorded as true right away. If the permission is refused,
        // onActivityResult unchecks the switch, which sets it back to false.
        lockScreenToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && !WeatherUtils.canDrawOverlays(SettingActivity.this)) {
                    WeatherUtils.requestOverlayPermission(SettingActivity.this);
                }
                settings.isLockScreen = isChecked;
            }
        });
        // Both notification toggles close any open dropdown and only update Settings; the alarms
        // themselves change only when Done is pressed.
        dailyNotificationToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dismissDropdowns();
                settings.isDailyNotification = isChecked;
            }
        });

        ongoingNotificationToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dismissDropdowns();
                settings.isOngoingNotification = isChecked;
            }
        });

        // When notifications are disabled, the two toggles are made non-clickable, so they keep
        // the state that loadSettingValues gives them.
        if (notificationHelper.isNotificationEnabled()) {
            dailyNotificationToggle.setClickable(true);
            ongoingNotificationToggle.setClickable(true);
        } else {
            dailyNotificationToggle.setClickable(false);
            ongoingNotificationToggle.setClickable(false);
        }


        // Done opens MainActivity first, then writes the preferences, sets or cancels the alarms,
        // notifies the banner listeners, and finishes this activity last.
        btnDone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // From the unit settings this returns to the MainActivity below instead of
                // stacking a second one.
                Intent intent = new Intent(getActivityContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);

                // Setting KEY_REMEMBER to the string "true" is what makes openMainIfRemembered
                // skip this screen on later normal launches.
                preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, getActivityContext());
                PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", getCurrentActivity());
                PreferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", getActivityContext());
                // These flags are saved as the strings "true" or "false" because loadSettingValues
                // reads them back with Boolean.parseBoolean on getStringKey; saving them as
                // booleans would break that read.
                PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", settings.isTimeFormat12 + "", getCurrentActivity());
                PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", settings.isDistanceKm + "", getCurrentActivity());
                PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", settings.isTemperatureF + "", getCurrentActivity());

                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", settings.isLockScreen, getActivityContext());
                // Daily notification is stored as a string, while ongoing notification and lock
                // screen are stored as booleans. Each key must be read with the matching getter in
                // loadSettingValues.
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", settings.isDailyNotification + "", getActivityContext());
                preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", settings.isOngoingNotification, getActivityContext());
                preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getActivityContext());
                // The unit codes saved here are the same integers that the dropdown handlers
                // assign: precipitation 0..1, wind speed 0..2 and pressure 0..3.
                PreferenceHelper.saveIntSPR("key_precipitation_unit", settings.precipitationUnit, SettingActivity.this);
                PreferenceHelper.saveIntSPR("key_wind_speed_unit", settings.windSpeedUnit, SettingActivity.this);
                PreferenceHelper.saveIntSPR("key_pressure_unit", settings.pressureUnit, SettingActivity.this);

                // The daily alarms use request codes 111 to 113 through scheduleDailyAlarms and
                // cancelDailyAlarms. When system notifications are disabled, the existing alarms
                // are left untouched and a toast is shown instead.
                if (notificationHelper.isNotificationEnabled()) {
                    if (settings.isDailyNotification) {
                        scheduleDailyAlarms();
                    } else {
                        cancelDailyAlarms();
                    }
                } else {
                    Toast.makeText(getActivityContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
                // The same notification check is made again for the ongoing service, so with
                // notifications disabled the toast is shown once by each block, twice in all.
                if (notificationHelper.isNotificationEnabled()) {
                    if (settings.isOngoingNotification) {
                        startNotificationService();
                    } else {
                        cancelNotificationService();
                    }
                } else {
                    Toast.makeText(getActivityContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
                // These calls run only after every preference above has been written.
                BannerHolder.temperatureListener.notifyChanged();
                BannerHolder.distanceListener.notifyChanged();
                BannerHolder.timeFormatListener.notifyChanged();

                finish();
                overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
            }

        });

        // The tooltip container is made visible here because every dropdown is shown inside it.
        tooltipLayout = findViewById(R.id.popup_parrent);
        tooltipLayout.setVisibility(View.VISIBLE);
        // Each row toggles its own dropdown. If none is open, it closes the others and opens this
        // one; if this one is open, it removes it and clears the field.
        tempSettingLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                if (tempTooltip == null) {
                    dismissDropdowns();
                    showTempDropdown();

                } else {
                    tempTooltip.remove();
                    tempTooltip = null;
                }
            }
        });
        timeSettingLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                if (timeTooltip == null) {
                    dismissDropdowns();
                    showTimeDropdown();

                } else {
                    timeTooltip.remove();
                    timeTooltip = null;
                }
            }
        });

        precipitationSettingLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                if (precipitationTooltip == null) {
                    dismissDropdowns();
                    showPrecipitationDropdown();

                } else {
                    precipitationTooltip.remove();
                    precipitationTooltip = null;
                }
            }
        });

        windSpeedSettingLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                if (windSpeedTooltip == null) {
                    dismissDropdowns();
                    showWindSpeedDropdown();

                } else {
                    windSpeedTooltip.remove();
                    windSpeedTooltip = null;
                }
            }
        });

        pressureSettingLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                if (pressureTooltip == null) {
                    dismissDropdowns();
                    showPressureDropdown();

                } else {
                    pressureTooltip.remove();
                    pressureTooltip = null;
                }
            }
        });


        // Tapping the page background closes whichever dropdown is open.
        mainView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDropdowns();
            }
        });

        // Any scroll of the settings list closes the open dropdown.
        settingScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                dismissDropdowns();
            }
        });
        // Runs last, after the toggle listeners are registered, so any setChecked call there that
        // changes a toggle's state fires its listener. For example, a stored lock-screen value of
        // true without overlay permission starts the permission request again.
        loadSettingValues();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }


    /**
     * Starts location detection on every resume, including the first one after onCreate. The
     * CURRENT_LOCATION_IP case in onResponse handles a reply of that type.
     */
    @Override
    protected void onResume() {
        super.onResume();
        new LocationDetector(this).detectLocation(this);
    }

    /**
     * Rebuilds PendingIntents for AlarmService with request codes 111, 112 and 113 to match
     * scheduleDailyAlarms. AlarmManager.cancel matches by request code and intent filter, not
     * extras, so the HOUR_OF_DAY and MINUTE extras do not need to be repeated.
     */
    private void cancelDailyAlarms() {
        Intent dailyAlarmService = new Intent(this, AlarmService.class);
        AlarmManager alarmManager = (AlarmManager) getActivityContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingDailyAlarm1 =
                PendingIntent.getService(this, 111, dailyAlarmService,
                        PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingDailyAlarm1);
        PendingIntent pendingDailyAlarm2 =
                PendingIntent.getService(this, 112, dailyAlarmService,
                        PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingDailyAlarm2);
        PendingIntent pendingDailyAlarm3 =
                PendingIntent.getService(this, 113, dailyAlarmService,
                        PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingDailyAlarm3);
    }

    /**
     * Must use the same component and request code 0 as startNotificationService, or the 30-minute
     * repeating alarm would keep running.
     */
    private void cancelNotificationService() {
        Intent notifAlarmIntent = new Intent(getActivityContext(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getActivityContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingNotif =
                PendingIntent.getService(getActivityContext(), 0, notifAlarmIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingNotif);
    }

    /**
     * Removes and clears all five dropdown fields. It is called before any dropdown opens, on
     * toggle changes, on background taps and on scroll, which keeps at most one dropdown on
     * screen.
     */
    private void dismissDropdowns() {
        if (tempTooltip != null) {
            tempTooltip.remove();
            tempTooltip = null;
        }

        if (timeTooltip != null) {
            timeTooltip.remove();
            timeTooltip = null;
        }

        if (precipitationTooltip != null) {
            precipitationTooltip.remove();
            precipitationTooltip = null;
        }

        if (windSpeedTooltip != null) {
            windSpeedTooltip.remove();
            windSpeedTooltip = null;
        }
        if (pressureTooltip != null) {
            pressureTooltip.remove();
            pressureTooltip = null;
        }
    }

    /**
     * Boolean.parseBoolean returns true only for the text "true", ignoring case, so a missing or
     * different KEY_REMEMBER value keeps the user on this screen. When the value is remembered,
     * this starts MainActivity in a cleared task and forwards KEY_LOCATION_WIDGET along with
     * KEY_HAS_WIDGET=true if the launch carried a widget location. It then finishes this activity
     * and returns true so onCreate stops.
     */
    private boolean openMainIfRemembered() {
        boolean isRemembered = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", this));
        if (isRemembered) {
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (getIntent().getExtras() != null &&
                    getIntent().getExtras().containsKey("KEY_LOCATION_WIDGET")) {
                mainIntent.putExtra("KEY_LOCATION_WIDGET",
                        getIntent().getExtras().getString("KEY_LOCATION_WIDGET"));
                mainIntent.putExtra("KEY_HAS_WIDGET", true);
            }
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            startActivity(mainIntent);
            finish();
            overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
        }
        return isRemembered;
    }

    /**
     * Reads each stored value, shows its label and copies it into Settings. The defaults are
     * Celsius and 24-hour time (a missing string parses as false), precipitation code 0 (mm), wind
     * speed code 0 (km) and pressure code 1 (hPa).
     */
    private void loadSettingValues() {
        Boolean isTempF = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));
        tempText.setText(getString(isTempF ? R.string.F : R.string.C));
        settings.isTemperatureF = isTempF;

        Boolean isTimeFormat12 = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this));
        timeText.setText(getString(isTimeFormat12 ? R.string.TwelveHour : R.string.TwentyFourHour));
        settings.isTimeFormat12 = isTimeFormat12;

        int precipitationUnitId = PreferenceHelper.getIntSPR("key_precipitation_unit", SettingActivity.this, 0);
        // Any precipitation code other than 0 is shown as inch. For example, 1 or 5 both show
        // inch, and the raw code is still kept in settings.
        String precipitationstr = precipitationUnitId == 0 ? getString(R.string.mm_str) : getString(R.string.inch_str);
        precipitationText.setText(precipitationstr);
        settings.precipitationUnit = precipitationUnitId;

        int windSpeedUnitId = PreferenceHelper.getIntSPR("key_wind_speed_unit", SettingActivity.this, 0);
        // Code 1 shows mi and 2 shows m/s; every other value, including 0, falls through to km.
        String windSpeedstr = windSpeedUnitId == 1 ? getString(R.string.distance_mi) :
                windSpeedUnitId == 2 ? getString(R.string.distance_mpers) : getString(R.string.distance_km);
        windSpeedText.setText(windSpeedstr);
        settings.windSpeedUnit = windSpeedUnitId;


        int pressureUnitId = PreferenceHelper.getIntSPR("key_pressure_unit", SettingActivity.this, 1);
        // Codes 0 to 3 map to mmHg, hPa, atm and mbar. An out-of-range code such as 7 shows the
        // hPa label, but settings.pressureUnit keeps 7 and Done would save it again unchanged.
        String pressurestr = pressureUnitId == 0 ? getString(R.string.mmhg_str) :
                pressureUnitId == 1 ? getString(R.string.hpa_str) :
                pressureUnitId == 2 ? getString(R.string.atm_str) : pressureUnitId == 3 ? getString(R.string.mbar_str) :
                        getString(R.string.hpa_str);
        pressureText.setText(pressurestr);
        settings.pressureUnit = pressureUnitId;

        Boolean isDailyNotiff = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", this));
        dailyNotificationToggle.setChecked(isDailyNotiff);
        settings.isDailyNotification = isDailyNotiff;

        Boolean isOngoingNotification = preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        ongoingNotificationToggle.setChecked(isOngoingNotification);
        settings.isOngoingNotification = isOngoingNotification;

        Boolean isLockScreen = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this);
        lockScreenToggle.setChecked(isLockScreen);
        settings.isLockScreen = isLockScreen;

        // In reset mode, the lock-screen, notification and status-bar sections are hidden. The
        // overlay view is sized to the status bar height, and a visible toolbar with a back arrow
        // calls onBackPressed. A normal launch instead pads the top of mainView by the status bar
        // height.
        if (isResettingUnit) {
            findViewById(R.id.ll_lockscreen).setVisibility(View.GONE);
            findViewById(R.id.ll_nottif_setting).setVisibility(View.GONE);
            findViewById(R.id.ll_status_bar_setting).setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) statusBarOverlay.getLayoutParams();
            params.height = ScreenUtils.getStatusBarHeight(this);
            statusBarOverlay.setLayoutParams(params);

            mainView.setPadding(0, 0, 0, ScreenUtils.getNavigationBarHeight(this));
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setNavigationOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        } else {
            mainView.setPadding(0, ScreenUtils.getStatusBarHeight(this), 0, ScreenUtils.getNavigationBarHeight(this));
        }
    }

    /**
     * Two precipitation options with codes 0 for mm and 1 for inch, matching the mapping in
     * loadSettingValues; the chosen text goes to the precipitation row label.
     */
    private void showPrecipitationDropdown() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView mmOption = new TextView(this);
        mmOption.setText(getString(R.string.mm_str));
        mmOption.setTextColor(Color.parseColor("#E91E63"));
        mmOption.setPadding(50, 10, 50, 10);
        layout.addView(mmOption);
        mmOption.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                precipitationText.setText(mmOption.getText());
                settings.precipitationUnit = 0;
                if (precipitationTooltip != null)
                    precipitationTooltip.remove();
                precipitationTooltip = null;
            }
        });

        TextView inchOption = new TextView(this);
        inchOption.setText(getString(R.string.inch_str));
        inchOption.setTextColor(Color.parseColor("#E91E63"));
        layout.addView(inchOption);
        inchOption.setPadding(50, 10, 50, 10);
        inchOption.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                precipitationText.setText(inchOption.getText());
                settings.precipitationUnit = 1;
                if (precipitationTooltip != null)
                    precipitationTooltip.remove();
                precipitationTooltip = null;
            }
        });

        ToolTip toolTip = new ToolTip();
        toolTip.withContentView(layout);
        precipitationTooltip = tooltipLayout.showToolTipForView(toolTip, findViewById(R.id.img_precipitation_dropdown));
        precipitationTooltip.setOnToolTipViewClickedListener(this);

    }

    /**
     * Four pressure options with codes 0 for mmHg, 1 for hPa, 2 for atm and 3 for mbar. These
     * codes are stored under key_pressure_unit and mapped back in loadSettingValues.
     */
    private void showPressureDropdown() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView mmHgOption = new TextView(this);
        mmHgOption.setText(getString(R.string.mmhg_str));
        mmHgOption.setTextColor(Color.parseColor("#E91E63"));
        mmHgOption.setPadding(50, 10, 50, 10);
        layout.addView(mmHgOption);
        mmHgOption.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                pressureText.setText(mmHgOption.getText());
                settings.pressureUnit = 0;
                if (pressureTooltip != null)
                    pressureTooltip.remove();
                pressureTooltip = null;
            }
        });

        TextView hPaOption = new TextView(this);
        hPaOption.setText(getString(R.string.hpa_str));
        hPaOption.setTextColor(Color.parseColor("#E91E63"));
        layout.addView(hPaOption);
        hPaOption.setPadding(50, 10, 50, 10);
        hPaOption.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                pressureText.setText(hPaOption.getText());
                settings.pressureUnit = 1;
                if (pressureTooltip != null)
                    pressureTooltip.remove();
                pressureTooltip = null;
            }
        });

        TextView atmOption = new TextView(this);
        atmOption.setText(getString(R.string.atm_str));
        atmOption.setTextColor(Color.parseColor("#E91E63"));
        layout.addView(atmOption);
        atmOption.setPadding(50, 10, 50, 10);
        atmOption.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                pressureText.setText(atmOption.getText());
                settings.pressureUnit = 2;
                if (pressureTooltip != null)
                    pressureTooltip.remove();
                pressureTooltip = null;
            }
        });

        TextView mbarOption = new TextView(this);
        mbarOption.setText(getString(R.string.mbar_str));
        mbarOption.setTextColor(Color.parseColor("#E91E63"));
        layout.addView(mbarOption);
        mbarOption.setPadding(50, 10, 50, 10);
        mbarOption.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                pressureText.setText(mbarOption.getText());
                settings.pressureUnit = 3;
                if (pressureTooltip != null)
                    pressureTooltip.remove();
                pressureTooltip = null;
            }
        });


        ToolTip toolTip = new ToolTip();
        toolTip.withContentView(layout);
        pressureTooltip = tooltipLayout.showToolTipForView(toolTip, findViewById(R.id.img_pressure_dropdown));
        pressureTooltip.setOnToolTipViewClickedListener(this);


    }

    /**
     * Closes this screen with the same slide-out animation as onBackPressed, after the
     * BaseActivity version has run.
     */
    @Override
    protected synchronized void finishActivity() {
        super.finishActivity();
        finish();
        overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
    }

    /**
     * Only a CURRENT_LOCATION_IP reply is handled. The body is parsed only if it contains the text
     * country_code; it is parsed into a JsonObject and then into LocationNetwork. Any parse
     * exception is caught and ignored, and every other request type falls through to the default
     * case.
     */
    @Override
    public void onResponse(RequestType command, String response, String id) {
        super.onResponse(command, response, id);
        switch (command) {
            case CURRENT_LOCATION_IP:
                if (response.contains("country_code")) {
                    try {
                        Gson gson = new Gson();
                        JsonObject json = gson.fromJson(response, JsonObject.class);
                        LocationNetwork locationObject = gson.fromJson(json,
                                new TypeToken<LocationNetwork>() {
                                }.getType());
                        String countryCode = locationObject.country_code;
                    } catch (Exception e) {

                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds one daily repeating alarm for AlarmService. The request code id sets which
     * PendingIntent this is, so cancelDailyAlarms must use the same id to stop it.
     * FLAG_CANCEL_CURRENT replaces any earlier alarm that has the same id. The trigger time is
     * today at hour:minute:second, or tomorrow when that time has already passed, and then every
     * INTERVAL_DAY after that.
     */
    private void scheduleAlarmAt(int id, int hour, int minute, int second) {
        // Set up the Intent to start the service
        Intent alarmIntent = new Intent(getActivityContext(), AlarmService.class);
        // AlarmService acts only near the hour and minute it was set for
        alarmIntent.putExtra("HOUR_OF_DAY", hour);
        alarmIntent.putExtra("MINUTE", minute);
        // Set the alarm
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmPendingIntent =
                PendingIntent.getService(this, id, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        // Using <= means a trigger time equal to the current moment is also pushed a day. For
        // example, scheduling 12:08:30 at 13:00 first fires tomorrow at 12:08:30.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, alarmPendingIntent);
    }

    /**
     * Matches the clicked tooltip by reference against the five fields and clears only that one,
     * so the next tap on its row opens a new dropdown instead of calling remove on this one.
     */
    @Override
    public void onToolTipViewClicked(ToolTipView tooltipView) {
        if (tempTooltip == tooltipView) {
            tempTooltip = null;
        } else if (timeTooltip == tooltipView) {
            timeTooltip = null;
        } else if (precipitationTooltip == tooltipView) {
            precipitationTooltip = null;
        } else if (windSpeedTooltip == tooltipView) {
            windSpeedTooltip = null;
        } else if (pressureTooltip == tooltipView) {
            pressureTooltip = null;
        }
    }
}
