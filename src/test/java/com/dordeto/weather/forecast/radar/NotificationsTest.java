/*
 * Drives the app's notification features end to end under Robolectric. Settings screens and drawer
 * toggles schedule AlarmManager alarms, fire() runs the service each alarm starts on the test
 * thread, and the posted notifications are read back by id through the shadow NotificationManager.
 * Expected texts are rebuilt from the forecast the service cached under key(), so the checks hold
 * for whatever forecast the server returned. cacheForecast pins the current temperature where the
 * icon depends on a particular value. The clock is set before a schedule or a firing, because both
 * the first trigger time and the service's five-minute window are measured from it.
 */
package com.dordeto.weather.forecast.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dordeto.weather.forecast.radar.activities.NotificationSetting;
import com.dordeto.weather.forecast.radar.activities.SettingActivity;
import com.dordeto.weather.forecast.radar.activities.TimePickerActivity;
import com.dordeto.weather.forecast.radar.database.ApplicationModules;
import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.dordeto.weather.forecast.radar.models.location.Address;
import com.dordeto.weather.forecast.radar.models.weather.Currently;
import com.dordeto.weather.forecast.radar.models.weather.WeatherEntity;
import com.dordeto.weather.forecast.radar.network.NetworkCallback;
import com.dordeto.weather.forecast.radar.network.RequestType;
import com.dordeto.weather.forecast.radar.network.WeatherFetcher;
import com.dordeto.weather.forecast.radar.pro.R;
import com.dordeto.weather.forecast.radar.service.AlarmService;
import com.dordeto.weather.forecast.radar.service.NotificationService;
import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

/**
 * The ongoing temperature notification (1122, NotificationService every half hour) and the daily
 * notifications (1100, AlarmService at three chosen times).
 */
public class NotificationsTest extends StubServerTest {
    /**
     * Used as the detected current place; key(PARIS) is "48.8566,2.3522", the cache key the
     * services write under.
     */
    private static final Address PARIS = place("Paris, France", 48.8566, 2.3522);

    @Test
    public void ongoingNotificationShowsCurrentPlaceAndFollowsItsToggles() {
        // Tokyo is a saved list place, so the later check that the notification names Paris shows
        // that it uses the detected place and not the first saved one.
        savePlaces(place("Tokyo, Japan", 35.6895, 139.6917));
        // The place the location lookup found (no forecast is cached for it).
        PreferenceHelper.saveObjectSPR(PARIS, "KEY_OBJECT_ADDRESS", context());

        // First run: the setup screen turns it on.
        SettingActivity setup = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The toggle only marks the choice; the alarm is checked after Done commits the setup
        // screen.
        setup.findViewById(R.id.tg_notifi_second_settings).performClick();
        setup.findViewById(R.id.tvDone).performClick();
        // onlyAlarm fails unless exactly one NotificationService alarm exists, so a toggle that
        // scheduled twice is caught here.
        ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm(NotificationService.class);
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.interval);

        fire(alarm);
        // Both are awaited because the expected text below is built from the cached entry, which
        // the service stores while posting.
        waitFor("ongoing notification", () -> notification(1122) != null
                && ApplicationModules.getInstants().getWeatherData(context(), key(PARIS)) != null);
        Currently now = cached(PARIS).getCurrently();
        // The cached temperature is in °F; toCelsius converts it and Math.round gives the shown
        // whole degrees, e.g. 68.5 °F gives 20.3 and then 20.
        long celsius = Math.round(WeatherUtils.toCelsius(now.getTemperature()));
        assertEquals(celsius + "°C (" + WeatherUtils.translateSummary(now.getSummary(), context()) + ")",
                text(notification(1122), R.id.tv_temperature_second));
        assertEquals("Paris, France", text(notification(1122), R.id.tv_address_second));
        // Icon names carry the degree for zero and above and 60 minus it below zero, so -7 °C maps
        // to ic_temp_c_67 and 20 °C to ic_temp_c_20.
        assertEquals("ic_temp_c_" + (celsius < 0 ? 60 - celsius : celsius), smallIcon(notification(1122)));

        // The next run of the alarm shows the unit set since.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context());
        // The alarm is looked up again, so this also asserts that re-firing left a single alarm.
        fire(onlyAlarm(NotificationService.class));
        // With °F chosen the stored value is only rounded, no conversion.
        long fahrenheit = Math.round(now.getTemperature());
        waitFor("°F", () -> text(notification(1122), R.id.tv_temperature_second).startsWith(fahrenheit + "°F ("));
        // Same scheme with 140 for negatives: -5 °F maps to ic_temp_f_145.
        assertEquals("ic_temp_f_" + (fahrenheit < 0 ? 140 - fahrenheit : fahrenheit), smallIcon(notification(1122)));

        // Turned off from the drawer.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ToggleButton ongoing = main.findViewById(R.id.tg_notifi_ongoing);
        // Checked because the setup screen stored the ongoing choice the drawer reads.
        assertTrue(ongoing.isChecked());
        ongoing.performClick();
        // Turning it off must both cancel the posted notification and remove the half-hour alarm.
        assertNull(notification(1122));
        assertTrue(alarms(NotificationService.class).isEmpty());
    }

    @Test
    public void statusBarIconOfTemperaturesBelowZero() {
        // Preferences are set directly here instead of through the setup screen, and runService
        // replaces the alarm.
        PreferenceHelper.saveObjectSPR(PARIS, "KEY_OBJECT_ADDRESS", context());
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, context());
        new PreferenceHelper().saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, context());

        // 19.4 °F is (19.4 - 32) × 5 / 9 = -7.0 °C, which rounds to -7 and gives icon 60 + 7 = 67.
        cacheForecast(PARIS, 19.4); // -7 °C
        runService(new Intent(context(), NotificationService.class));
        waitFor("-7 °C", () -> notification(1122) != null);
        assertTrue(text(notification(1122), R.id.tv_temperature_second).startsWith("-7°C ("));
        assertEquals("ic_temp_c_67", smallIcon(notification(1122)));

        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context());
        // -5.2 °F rounds to -5, giving the text "-5°F (" and icon 140 + 5 = 145.
        cacheForecast(PARIS, -5.2);
        runService(new Intent(context(), NotificationService.class));
        waitFor("-5 °F", () -> text(notification(1122), R.id.tv_temperature_second).startsWith("-5°F ("));
        assertEquals("ic_temp_f_145", smallIcon(notification(1122)));
    }

    @Test
    public void dailyNotificationAtTheChosenTimes() {
        savePlaces(PARIS);
        // Set before the alarms exist, so the morning alarm fired below runs at 7:38, inside its
        // window.
        clockAt(7, 38);
        ActivityController<NotificationSetting> controller = Robolectric.buildActivity(NotificationSetting.class).setup();
        NotificationSetting setting = controller.get();
        // Turning daily notifications on schedules the default 6, 12 and 18 o'clock, each six to
        // ten minutes after minute 0.
        setting.findViewById(R.id.toggle_notiff_show).performClick();
        assertAlarmsAt(6, 12, 18, 0);

        // The morning time is moved to 7:30; the three times share its minute.
        setting.findViewById(R.id.layout_morning_notify).performClick();
        // The tap starts TimePickerActivity for a result; building the picker from that same
        // intent gives it whatever extras the setting screen sent.
        Intent pick = shadowOf(setting).getNextStartedActivityForResult().intent;
        ActivityController<TimePickerActivity> picker = Robolectric.buildActivity(TimePickerActivity.class, pick).setup();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(7, 30);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Delivers the picker's result code to the setting screen under the request that started
        // it; no result intent is passed.
        shadowOf(setting).receiveResult(pick, shadowOf(picker.get()).getResultCode(), null);
        assertEquals("7:30 AM", ((TextView) setting.findViewById(R.id.tv_morning_time)).getText().toString());
        assertEquals("12:30 PM", ((TextView) setting.findViewById(R.id.tv_afternoon_time)).getText().toString());
        assertEquals("6:30 PM", ((TextView) setting.findViewById(R.id.tv_night_time)).getText().toString());
        // After assertAlarmsAt sorts by hour, index 0 is the morning alarm.
        ShadowAlarmManager.ScheduledAlarm morning = assertAlarmsAt(7, 12, 18, 30).get(0);

        // 7:38, within five minutes of the morning alarm: no forecast is cached, so it is fetched.
        fire(morning);
        waitFor("daily notification", () -> notification(1100) != null
                && ApplicationModules.getInstants().getWeatherData(context(), key(PARIS)) != null);
        Currently now = cached(PARIS).getCurrently();
        // The daily notification uses the standard title and text extras, not the custom view read
        // by text().
        assertEquals("Paris, France", notification(1100).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Math.round(WeatherUtils.toCelsius(now.getTemperature())) + "°C ("
                        + WeatherUtils.translateSummary(now.getSummary(), context()) + ")",
                notification(1100).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void dailyNotificationOnlyWithinFiveMinutesOfItsAlarm() {
        savePlaces(PARIS);
        cacheForecast(PARIS, 68);
        // Shaped like the alarm intents assertAlarmsAt checks: the hour and minute of a 7:30
        // alarm.
        Intent alarm = new Intent(context(), AlarmService.class).putExtra("HOUR_OF_DAY", 7).putExtra("MINUTE", 30);

        // 7:36 is six minutes after 7:30, one past the accepted window.
        clockAt(7, 36); // late
        runService(alarm);
        clockAt(12, 0); // set for a time already past today, so it fires at once
        runService(alarm);
        clockAt(7, 30);
        runService(new Intent(context(), AlarmService.class)); // not an alarm
        // None of the three runs may post: late, hours off, and without the alarm extras.
        assertNull(notification(1100));

        // Exactly five minutes after is still accepted; 68 °F is (68 - 32) × 5 / 9 = 20 °C.
        clockAt(7, 35);
        runService(alarm);
        assertEquals("20°C (" + WeatherUtils.translateSummary(cached(PARIS).getCurrently().getSummary(), context()) + ")",
                notification(1100).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void everySchedulerSetsAlarmsForTheTimeItTellsTheService() {
        savePlaces(PARIS);
        // At 19:00 all three times have passed, so each first trigger must fall tomorrow, which
        // the past-time check in assertAlarmsAt enforces.
        clockAt(19, 0);
        // First run: the setup screen.
        SettingActivity setup = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setup.findViewById(R.id.tgNotifi_settings).performClick();
        setup.findViewById(R.id.tvDone).performClick();
        // The chosen minute is not set in this test, so the offset check is skipped and
        // assertMinutesInWindow checks that the minute itself is 6 to 10.
        assertMinutesInWindow(assertAlarmsAt(6, 12, 18, -1));

        // The drawer turns them off and on again.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ToggleButton daily = main.findViewById(R.id.tg_alarm);
        assertTrue(daily.isChecked());
        daily.performClick();
        assertTrue(alarms(AlarmService.class).isEmpty());
        // The setting is kept as the string "false", not a boolean.
        assertEquals("false", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context()));
        daily.performClick();
        // Turning it back on must schedule the same three alarms again.
        assertMinutesInWindow(assertAlarmsAt(6, 12, 18, -1));
    }

    /**
     * The three daily alarms, in order: each repeats daily at its hour and a minute from 6 to 10
     * after the chosen one (chosenMinute -1: any such minute), first goes off today or, for a
     * time already past, tomorrow, and carries that hour and minute for AlarmService.
     */
    private static List<ShadowAlarmManager.ScheduledAlarm> assertAlarmsAt(int morning, int afternoon, int night,
                                                                         int chosenMinute) {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms(AlarmService.class);
        // Sorted by trigger hour so indexes 0, 1 and 2 match morning, afternoon and night whatever
        // order the alarms were set in.
        alarms.sort((a, b) -> Integer.compare(hourOf(a), hourOf(b)));
        assertEquals(3, alarms.size());
        int[] hours = {morning, afternoon, night};
        for (int i = 0; i < 3; i++) {
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.get(i);
            // Read in the default time zone, the same one hourOf uses for sorting.
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            // The intent saved in the PendingIntent is what AlarmService receives when the alarm
            // goes off.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
            // (A minute's leeway for an alarm set seconds ahead of this check.)
            assertTrue("first alarm in the past", alarm.triggerAtTime > System.currentTimeMillis() - 60 * 1000);
            assertEquals(hours[i], at.get(Calendar.HOUR_OF_DAY));
            assertEquals(hours[i], intent.getIntExtra("HOUR_OF_DAY", -1));
            // The intent's minute must equal the trigger minute, since the service compares the
            // clock with these extras.
            assertEquals(at.get(Calendar.MINUTE), intent.getIntExtra("MINUTE", -1));
            if (chosenMinute >= 0) {
                // For a chosen 7:30 and a trigger at 7:37 the offset is 7, inside 6 to 10.
                int offset = at.get(Calendar.MINUTE) - chosenMinute;
                assertTrue("minute offset " + offset, offset >= 6 && offset <= 10);
            }
        }
        return alarms;
    }

    private static void assertMinutesInWindow(List<ShadowAlarmManager.ScheduledAlarm> alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            // Checks the minute carried in the intent; -1 means the extra is missing and fails the
            // range.
            int minute = shadowOf(alarm.operation).getSavedIntent().getIntExtra("MINUTE", -1);
            assertTrue("minute " + minute, minute >= 6 && minute <= 10);
        }
    }

    private static int hourOf(ShadowAlarmManager.ScheduledAlarm alarm) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // Trigger time converted to an hour of day in the default time zone.
        return at.get(Calendar.HOUR_OF_DAY);
    }

    private static ShadowAlarmManager.ScheduledAlarm onlyAlarm(Class<?> service) {
        List<ShadowAlarmManager.ScheduledAlarm> found = alarms(service);
        // Exactly one is required; zero or a duplicate alarm fails here.
        assertEquals(1, found.size());
        return found.get(0);
    }

    /** The alarm goes off, and the service it starts runs. */
    private static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The shadow fires the PendingIntent, which only records a service start; the loop then
        // runs each recorded start, including any that the services themselves record, until none
        // are left.
        shadowOf(alarmManager()).fireAlarm(alarm);
        Intent started;
        while ((started = shadowOf((Application) context()).getNextStartedService()) != null) {
            runService(started);
        }
    }

    @SuppressWarnings("unchecked")
    private static void runService(Intent intent) {
        try {
            // The class comes from the intent's component; the unchecked cast relies on callers
            // passing only intents for IntentService subclasses.
            Class<? extends IntentService> service =
                    (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService(service, intent).create().handleIntent();
        } catch (ClassNotFoundException e) {
            // A missing service class fails the test instead of being skipped.
            throw new AssertionError(e);
        }
    }

    private static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the last notification posted with this id, or null once it has been cancelled.
        return shadowOf(manager).getNotification(id);
    }

    private static String text(Notification notification, int id) {
        // The custom RemoteViews are inflated into a throwaway parent so the shown TextView can be
        // read.
        View view = notification.contentView.apply(context(), new FrameLayout(context()));
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String smallIcon(Notification notification) {
        // Maps the small icon's resource id back to its entry name, e.g. ic_temp_c_67.
        return context().getResources().getResourceEntryName(notification.getSmallIcon().getResId());
    }

    private static WeatherEntity cached(Address place) {
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(context(), key(place));
        // A missing cache entry fails here instead of as a null pointer in the caller.
        assertNotNull(weather);
        return weather;
    }

    private static String key(Address place) {
        // The key is the latitude and longitude joined by a comma, e.g. "48.8566,2.3522", the form
        // the app uses for its weather cache.
        return place.getGeometry().getLocation().getLat() + "," + place.getGeometry().getLocation().getLng();
    }

    /**
     * Caches the place's forecast from the stand-in, fresh, as the home screen does, with the
     * current temperature (°F) replaced.
     */
    private static void cacheForecast(Address place, double temperature) {
        // One-element array so the anonymous callback can hand the body back; it stays null until
        // a callback runs.
        String[] body = new String[1];
        new WeatherFetcher(RequestType.WEATHER_REQUEST, new NetworkCallback() {
            @Override
            public void onResponse(RequestType requestType, String responseData, String extraData) {
                body[0] = responseData;
            }

            @Override
            public void onError(RequestType requestType, int errorCode, String errorMessage) {
                body[0] = "";
            }
        }).requestWeatherCached15Min(place.getGeometry().getLocation().getLat(),
                place.getGeometry().getLocation().getLng(), 0L);
        // Either callback assigns the slot, so the wait ends on success or error.
        waitFor("forecast", () -> body[0] != null);
        JsonObject forecast = new JsonParser().parse(body[0]).getAsJsonObject();
        // Only currently.temperature is replaced; the summary and all other fields stay as served.
        forecast.getAsJsonObject("currently").addProperty("temperature", temperature);
        WeatherEntity weather = WeatherUtils.parseWeather(forecast.toString());
        // Stamped with the current time so the entry counts as freshly fetched.
        weather.setUpdatedTime(System.currentTimeMillis());
        ApplicationModules.getInstants().saveWeatherData(context(), key(place), weather);
    }
}
