/*
 * Tests the daily weather news card end to end under Robolectric. A click on the drawer toggle
 * schedules a daily repeating broadcast alarm aimed at ScreenStateReceiver. When that alarm fires
 * with the app in the background, DailyNewsDIalogActivity starts and adds a card view through the
 * window manager, and the tests read that card. Each test first uses cacheForecast to store a
 * fresh forecast for Paris, so the card has data. startedActivities drains Robolectric's queue of
 * started activities, so calling it and ignoring the result forgets earlier starts; the tests rely
 * on that order before each fire.
 */
package com.dordeto.weather.forecast.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dordeto.weather.forecast.radar.database.ApplicationModules;
import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.dordeto.weather.forecast.radar.models.location.Address;
import com.dordeto.weather.forecast.radar.models.weather.Currently;
import com.dordeto.weather.forecast.radar.models.weather.WeatherEntity;
import com.dordeto.weather.forecast.radar.network.NetworkCallback;
import com.dordeto.weather.forecast.radar.network.RequestType;
import com.dordeto.weather.forecast.radar.network.WeatherFetcher;
import com.dordeto.weather.forecast.radar.news.DailyNewsDIalogActivity;
import com.dordeto.weather.forecast.radar.news.GetDataService;
import com.dordeto.weather.forecast.radar.news.ScreenStateReceiver;
import com.dordeto.weather.forecast.radar.pro.R;
import com.dordeto.weather.forecast.radar.utils.WeatherUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

/**
 * The daily news card: turned on from the drawer, its daily alarm opens an overlay with today's
 * weather for the first place while the app is in the background.
 */
public class NewsTest extends StubServerTest {
    /**
     * Saved first in setup, so this is the place the card treats as first; its coordinates also
     * make up the cache key that cacheForecast writes.
     */
    private static final Address PARIS = place("Paris, France", 48.8566, 2.3522);
    /**
     * Preference key holding the news on/off flag; the check at the end of the third test reads it
     * with a default of true, so only a stored false passes there.
     */
    private static final String NEWS_ENABLED = "com.utilitySHOW_WEATHER_NEWS_ENABLE";

    @Before
    public void placesAndPermission() {
        savePlaces(PARIS, place("Tokyo, Japan", 35.6895, 139.6917));
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context());
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void newsCardShowsTheFirstPlaceWhenItsAlarmGoesOff() {
        WeatherEntity weather = cacheForecast(PARIS);
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context());
        // Starts the news off so that the single click below turns it on and schedules the alarm.
        new PreferenceHelper().saveBooleanSPR(NEWS_ENABLED, false, context());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ToggleButton news = main.get().findViewById(R.id.tg_daily_weather_news);
        news.performClick();
        ShadowAlarmManager.ScheduledAlarm alarm = newsAlarm();
        // The alarm must repeat once a day, not fire once.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

        main.pause().stop();
        // Result discarded on purpose: this drains starts made during setup, so the next call
        // counts only what the alarm opened.
        startedActivities();
        fire(alarm);
        List<Intent> started = startedActivities();
        assertEquals(1, started.size());
        Intent card = started.get(0);
        assertEquals(DailyNewsDIalogActivity.class.getName(), card.getComponent().getClassName());

        ActivityController<DailyNewsDIalogActivity> gotIt =
                Robolectric.buildActivity(DailyNewsDIalogActivity.class, card).setup();
        View overlay = overlay(gotIt.get());
        Currently now = weather.getCurrently();
        assertEquals("Paris, France", text(overlay, R.id.tv_address_name));
        // Fahrenheit is on, so the value is shown unconverted and only rounded, e.g. 71.6 is shown
        // as "72".
        assertEquals(Math.round(now.getTemperature()) + "", text(overlay, R.id.tvTemperature));
        assertEquals("F", text(overlay, R.id.tvTypeTemperature));
        assertEquals(WeatherUtils.translateSummary(now.getSummary(), context()), text(overlay, R.id.tvSummary));
        // Probability is a fraction scaled to percent, e.g. 0.35 gives "35%" at the end of the
        // text.
        assertTrue(text(overlay, R.id.tv_rain_probability).endsWith(Math.round(now.getPrecipProbability() * 100) + "%"));
        overlay.findViewById(R.id.btn_got_it).performClick();
        assertTrue(gotIt.get().isFinishing());
        gotIt.pause().stop().destroy();
        // Destroying the finished activity must also remove its card from the window.
        assertFalse(overlay.isAttachedToWindow());
        assertTrue(startedActivities().isEmpty());

        // A second activity from the same intent checks the other button, which finishes it and
        // opens MainActivity.
        DailyNewsDIalogActivity moreDetails = Robolectric.buildActivity(DailyNewsDIalogActivity.class, card).setup().get();
        overlay(moreDetails).findViewById(R.id.btn_more_details).performClick();
        assertTrue(moreDetails.isFinishing());
        started = startedActivities();
        assertEquals(1, started.size());
        assertEquals(MainActivity.class.getName(), started.get(0).getComponent().getClassName());
    }

    @Test
    public void turnedOffFromTheDrawerTheAlarmIsCancelledAndTheBroadcastOpensNothing() {
        cacheForecast(PARIS);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // After this call exactly one news alarm must exist and the toggle must read on.
        WeatherUtils.onOverlayPermissionGranted(main.get());
        assertNotNull(newsAlarm());

        ToggleButton news = main.get().findViewById(R.id.tg_daily_weather_news);
        assertTrue(news.isChecked());
        news.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(news.isChecked());
        assertTrue(newsAlarms().isEmpty());

        main.pause().stop();
        startedActivities();
        // The alarm is gone, so the same broadcast is sent by hand to show the receiver ignores it
        // once the news is off.
        context().sendBroadcast(alarmBroadcast());
        waitFor("broadcast", () -> true);
        assertTrue(startedActivities().isEmpty());
    }

    @Test
    public void broadcastOpensNothingInTheForegroundOrWithoutOverlayPermission() {
        cacheForecast(PARIS);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        WeatherUtils.onOverlayPermissionGranted(main.get());
        startedActivities();

        // Still in the foreground, so a delivered alarm must open nothing.
        fire(newsAlarm());
        assertTrue(startedActivities().isEmpty());

        // In the background without the permission, the news turns itself off.
        main.pause().stop();
        ShadowSettings.setCanDrawOverlays(false);
        startedActivities();
        fire(newsAlarm());
        assertTrue(startedActivities().isEmpty());
        // Without the permission the receiver must store the flag as false and cancel its alarm,
        // not merely skip this one showing.
        assertFalse(new PreferenceHelper().getBooleanSPR(NEWS_ENABLED, context(), true));
        assertTrue(newsAlarms().isEmpty());
    }

    /** The service's card is not opened when the first place's weather lacks its days. */
    @Test
    public void serviceCardWithIncompleteWeatherIsNotShown() throws Exception {
        WeatherEntity weather = cacheForecast(PARIS);
        // Without its days the weather is saved under the Paris key, the same "lat,lng" string
        // cacheForecast builds, so the service reads this copy.
        weather.setDaily(null);
        ApplicationModules.getInstants().saveWeatherData(context(), "48.8566,2.3522", weather);
        ServiceController<GetDataService> service = Robolectric.buildService(GetDataService.class).create();
        // Runs the service's work directly on the intent; no dialog may be shown for the
        // incomplete data.
        handleWork(service.get(), new Intent(context(), GetDataService.class));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    /**
     * The app's screens started since the last call (MainActivity's own requests, such as the
     * location permission, left out).
     */
    private static List<Intent> startedActivities() {
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf((Application) context()).getNextStartedActivity()) != null) {
            // Starts with no component or from another package, such as a settings screen, are
            // left out.
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(context().getPackageName())) {
                started.add(intent);
            }
        }
        return started;
    }

    private static Intent alarmBroadcast() {
        // filterEquals ignores extras, so this intent matches any alarm aimed at the receiver;
        // newsAlarms checks the extra separately.
        return new Intent(context(), ScreenStateReceiver.class).putExtra("seAlarmClock", "WEATHER_NEWS");
    }

    private static List<ShadowAlarmManager.ScheduledAlarm> newsAlarms() {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // isBroadcast drops activity or service alarms, filterEquals keeps only those aimed at
            // ScreenStateReceiver, and a non-null "seAlarmClock" extra marks the news alarm.
            if (alarm.operation.isBroadcast() && intent.filterEquals(alarmBroadcast())
                    && intent.getStringExtra("seAlarmClock") != null) {
                found.add(alarm);
            }
        }
        return found;
    }

    private static ShadowAlarmManager.ScheduledAlarm newsAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> found = newsAlarms();
        // Exactly one is required; a duplicate schedule or a missing one fails here.
        assertEquals(1, found.size());
        return found.get(0);
    }

    /** The alarm goes off and its broadcast is delivered. */
    private static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        shadowOf(alarmManager()).fireAlarm(alarm);
        waitFor("broadcast", () -> true);
    }

    /** The card the activity put over other apps. */
    private static View overlay(DailyNewsDIalogActivity activity) {
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windowManager.getViews()) {
            // Views of destroyed activities may still be listed, so only an attached view holding
            // the got-it button counts; otherwise the loop ends in the AssertionError.
            if (view.findViewById(R.id.btn_got_it) != null && view.isAttachedToWindow()) {
                return view;
            }
        }
        throw new AssertionError("no news overlay");
    }

    private static String text(View overlay, int id) {
        return ((TextView) overlay.findViewById(id)).getText().toString();
    }

    /** Caches the place's forecast from the stand-in, fresh, as the home screen does. */
    private static WeatherEntity cacheForecast(Address place) {
        // One-element array so the anonymous callback can write the body; null means no answer
        // yet, which the wait below polls.
        String[] body = new String[1];
        double lat = place.getGeometry().getLocation().getLat();
        double lng = place.getGeometry().getLocation().getLng();
        new WeatherFetcher(RequestType.WEATHER_REQUEST, new NetworkCallback() {
            @Override
            public void onResponse(RequestType requestType, String responseData, String extraData) {
                body[0] = responseData;
            }

            @Override
            public void onError(RequestType requestType, int errorCode, String errorMessage) {
                // An error stores an empty string so the wait below still ends.
                body[0] = "";
            }
        }).requestWeatherCached15Min(lat, lng, 0L);
        waitFor("forecast", () -> body[0] != null);
        WeatherEntity weather = WeatherUtils.parseWeather(body[0]);
        // Stamped with the current time so the cached forecast counts as just updated.
        weather.setUpdatedTime(System.currentTimeMillis());
        // Key is latitude and longitude joined by a comma, e.g. "48.8566,2.3522" for Paris.
        ApplicationModules.getInstants().saveWeatherData(context(), lat + "," + lng, weather);
        return weather;
    }
}
