/*
 * Settings screen for daily weather notifications at three times of day. Tapping a time row opens
 * TimePickerActivity with type 0, 1 or 2 under request code 1990, and any result that comes back
 * redraws the times from preferences and, while the daily notification is on, moves its alarms to
 * them. The daily toggle saves its state as a string. When on,
 * it cancels and then re-creates three repeating AlarmService alarms under request codes 111, 112
 * and 113, and when off it only cancels them. The toggle listener is attached only if
 * NotificationChecker reports notifications as enabled; otherwise changing the toggle saves and
 * schedules nothing.
 */
package com.dordeto.weather.forecast.radar.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.dordeto.weather.forecast.radar.utils.NotificationChecker;
import com.dordeto.weather.forecast.radar.utils.ScreenUtils;
import com.dordeto.weather.forecast.radar.pro.R;
import com.dordeto.weather.forecast.radar.service.AlarmService;
import core.ui.transitions.ActivityTransitions;

import java.util.Calendar;
import java.util.Random;

public class NotificationSetting extends AppCompatActivity {
    private LinearLayout morningLayout, afternoonLayout, nightLayout;
    private TextView morningText, afternoonText, nightText;
    private Toolbar toolbar;
    private ToggleButton dailyToggle;
    /**
     * Checked both when attaching the toggle listener and on every refresh, where it decides
     * whether the toggle is made clickable.
     */
    private NotificationChecker subscriptionChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityTransitions.overridePendingTransitionEnter(this, 0);
        setContentView(R.layout.activity_notification_setting);
        LinearLayout statusBarOverlay = findViewById(R.id.status_bar_overlay);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) statusBarOverlay.getLayoutParams();
        layoutParams.height = ScreenUtils.getStatusBarHeight(this);
        statusBarOverlay.setLayoutParams(layoutParams);
        subscriptionChecker = new NotificationChecker(getApplicationContext());
        morningLayout = findViewById(R.id.layout_morning_notify);
        afternoonLayout = findViewById(R.id.layout_afternoon_notify);
        nightLayout = findViewById(R.id.layout_night_notify);
        morningText = findViewById(R.id.tv_morning_time);
        afternoonText = findViewById(R.id.tv_afternoon_time);
        nightText = findViewById(R.id.tv_night_time);
        dailyToggle = findViewById(R.id.toggle_notiff_show);
        // Must run after the text views and the toggle are found, since it writes into them. On
        // this first call it sets the toggle before any listener exists, so restoring the state
        // does not reschedule alarms.
        refreshTimeTexts();
        morningLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NotificationSetting.this, TimePickerActivity.class);
                // Type 0 is sent from the morning row, 1 from the afternoon row and 2 from the
                // night row; all three share request code 1990.
                intent.putExtra("key_time_type_notify", 0);
                startActivityForResult(intent, 1990);
                NotificationSetting.this.overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);

            }
        });

        afternoonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NotificationSetting.this, TimePickerActivity.class);
                intent.putExtra("key_time_type_notify", 1);
                startActivityForResult(intent, 1990);
                NotificationSetting.this.overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);

            }
        });

        nightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NotificationSetting.this, TimePickerActivity.class);
                intent.putExtra("key_time_type_notify", 2);
                startActivityForResult(intent, 1990);
                NotificationSetting.this.overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (subscriptionChecker.isNotificationEnabled()) {
            dailyToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Stores the choice as the text "true" or "false", which refreshTimeTexts
                    // reads back with Boolean.parseBoolean.
                    PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", isChecked + "", NotificationSetting.this);
                    if (isChecked) {
                        // Cancelling first removes the earlier alarms before the new ones are set,
                        // so the new times replace the old slots instead of adding to them.
                        cancelAlarms();
                        scheduleAlarms();
                        findViewById(R.id.notif_time_info).setVisibility(View.VISIBLE);
                    } else {
                        cancelAlarms();
                        findViewById(R.id.notif_time_info).setVisibility(View.GONE);
                    }

                }
            });

        }
    }

    /**
     * Any return, whatever its request or result code, redraws the times and the toggle state from
     * preferences, and reschedules the alarms at the stored times while the toggle is on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        refreshTimeTexts();
        if (dailyToggle.isChecked()) {
            cancelAlarms();
            scheduleAlarms();
        }

    }

    /**
     * Rebuilds PendingIntents for request codes 111 to 113 over the same AlarmService intent that
     * scheduleAlarm uses, so AlarmManager matches and removes each scheduled alarm.
     * FLAG_CANCEL_CURRENT also cancels any earlier PendingIntent with that code.
     */
    private void cancelAlarms() {
        Intent intent = new Intent(this, AlarmService.class);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getService(this, 111, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent pi2 = PendingIntent.getService(this, 112, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent pi3 = PendingIntent.getService(this, 113, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pi);
        alarmManager.cancel(pi2);
        alarmManager.cancel(pi3);
    }

    /**
     * Reads each slot's hour (defaults 6, 12 and 18) and the one minute preference they share. It
     * then moves all three minutes by the same offset of 6 to 10, since nextInt(5) gives 0 to 4,
     * and uses one random second from 0 to 58 for every alarm.
     */
    private void scheduleAlarms() {
        int hourMorning = PreferenceHelper.getIntSPR("key_notiff_hour_morning", this, 6);
        int minuteMorning = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);

        int hourAfternoon = PreferenceHelper.getIntSPR("key_notiff_hour_afternoon", this, 12);
        int minuteAfternoon = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);

        int hourNight = PreferenceHelper.getIntSPR("key_notiff_hour_night", this, 18);
        int minuteNight = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);

        int randomMins = new Random().nextInt(5);
        int randomSecs = new Random().nextInt(59);

        // Shift each alarm by a few random minutes, capped at the end of the hour
        minuteMorning += (6 + randomMins);
        // Example: a stored minute of 55 plus an offset of 8 gives 63, which is clamped to 59, so
        // the alarm stays within its hour instead of rolling into the next one.
        minuteMorning = minuteMorning > 59 ? 59 : minuteMorning;
        minuteAfternoon += (6 + randomMins);
        minuteAfternoon = minuteAfternoon > 59 ? 59 : minuteAfternoon;
        minuteNight += (6 + randomMins);
        minuteNight = minuteNight > 59 ? 59 : minuteNight;

        // Each alarm id is also the PendingIntent request code, and cancelAlarms relies on this to
        // find the alarms.
        scheduleAlarm(111, hourMorning, minuteMorning, randomSecs);
        scheduleAlarm(112, hourAfternoon, minuteAfternoon, randomSecs);
        scheduleAlarm(113, hourNight, minuteNight, randomSecs);
    }

    /**
     * Builds 12-hour labels from the stored hours and the shared minute, which prints with two
     * digits. Hours from 12 are marked PM and those above 12 taken modulo 12, so 18 becomes 6 PM,
     * 12 stays 12 PM and 6 stays 6 AM.
     */
    private void refreshTimeTexts() {
        int hourMorning = PreferenceHelper.getIntSPR("key_notiff_hour_morning", this, 6);
        int minuteMorning = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);
        String minuteMorningText = minuteMorning < 10 ? "0" + minuteMorning : minuteMorning + "";
        String amMorning = hourMorning < 12 ? "AM" : "PM";
        if (hourMorning > 12) {
            hourMorning = hourMorning % 12;
            amMorning = "PM";
        }

        morningText.setText(hourMorning + ":" + minuteMorningText + " " + amMorning);

        int hourAfternoon = PreferenceHelper.getIntSPR("key_notiff_hour_afternoon", this, 12);
        int minuteAfternoon = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);
        String minuteAfternoonText = minuteAfternoon < 10 ? "0" + minuteAfternoon : minuteAfternoon + "";
        String amAfternoon = hourAfternoon < 12 ? "AM" : "PM";
        if (hourAfternoon > 12) {
            hourAfternoon = hourAfternoon % 12;
            amAfternoon = "PM";
        }

        afternoonText.setText(hourAfternoon + ":" + minuteAfternoonText + " " + amAfternoon);

        int hourNight = PreferenceHelper.getIntSPR("key_notiff_hour_night", this, 18);
        int minuteNight = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);
        String minuteNightText = minuteNight < 10 ? "0" + minuteNight : minuteNight + "";
        String amNight = hourNight < 12 ? "AM" : "PM";
        if (hourNight > 12) {
            hourNight = hourNight % 12;
            amNight = "PM";
        }

        nightText.setText(hourNight + ":" + minuteNightText + " " + amNight);

        // The toggle becomes clickable only when notifications are enabled. The daily flag is read
        // back from its string form, and anything other than "true" (case ignored) counts as off.
        if (subscriptionChecker.isNotificationEnabled())
            dailyToggle.setClickable(true);
        boolean showInfo = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", this));
        dailyToggle.setChecked(showInfo);
        // The time info panel is shown only while the daily flag is on, matching what the toggle
        // listener does.
        if (showInfo) {
            findViewById(R.id.notif_time_info).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.notif_time_info).setVisibility(View.GONE);
        }

    }

    /**
     * Sets a calendar for today to the given hour, minute and second, keeping the current date and
     * milliseconds, or for tomorrow when that time has passed. It registers a wake-up alarm that
     * repeats every 1000 × 3600 × 24 = 86,400,000 ms, one day. Using alarmId as the request code with FLAG_CANCEL_CURRENT replaces any earlier
     * PendingIntent for that slot. The hour and minute travel to AlarmService as HOUR_OF_DAY and
     * MINUTE.
     */
    private void scheduleAlarm(int alarmId, int hour, int minute, int second) {
        Intent intent = new Intent(this, AlarmService.class);
        intent.putExtra("HOUR_OF_DAY", hour);
        intent.putExtra("MINUTE", minute);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getService(this, alarmId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 1000 * 3600 * 24, pi);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);

    }
}
