package com.dordeto.weather.forecast.radar.activities;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.dordeto.weather.forecast.radar.database.PreferenceHelper;

/**
 * Picks the time of one daily notification, opened by NotificationSetting with
 * key_time_type_notify (0 morning, 1 afternoon, 2 night). It shows only a time picker dialog at
 * the stored time. Setting a time saves the hour (0-23) under that slot's key and the minute under
 * key_notiff_minutes, which the three slots share, and returns RESULT_OK; cancelling returns
 * without saving.
 */
public class TimePickerActivity extends AppCompatActivity implements TimePickerDialog.OnTimeSetListener {
    private static final String[] HOUR_KEYS = {
            "key_notiff_hour_morning", "key_notiff_hour_afternoon", "key_notiff_hour_night"};
    /**
     * Hours NotificationSetting shows while a slot has never been set.
     */
    private static final int[] DEFAULT_HOURS = {6, 12, 18};

    private int timeType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        timeType = getIntent().getIntExtra("key_time_type_notify", 0);
        int hour = PreferenceHelper.getIntSPR(HOUR_KEYS[timeType], this, DEFAULT_HOURS[timeType]);
        int minute = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);
        // The clock style follows the app's own time format setting.
        boolean is24Hour = !Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this));

        TimePickerDialog dialog = new TimePickerDialog(this, this, hour, minute, is24Hour);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });
        dialog.show();
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        PreferenceHelper.saveIntSPR(HOUR_KEYS[timeType], hourOfDay, this);
        PreferenceHelper.saveIntSPR("key_notiff_minutes", minute, this);
        setResult(RESULT_OK);
        finish();
    }
}
