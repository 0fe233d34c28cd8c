/*
 * Tests the four AppWidgetProvider classes inside Robolectric's ShadowAppWidgetManager. A test
 * saves places, and forecasts too when it wants no fetch, then creates a widget and polls its
 * drawn views with waitFor. The JobQueue shadow catches the refreshes the widgets ask for, and
 * they run only when runQueuedWork or handleWork passes them to WidgetService or
 * WidgetTransService. Those services fetch from the stub server and store the forecast through
 * ApplicationModules. setUp clears the static widget state and the job queue, and strips the
 * app-widget receivers' intent filters, so each test starts with no queued work and no pending
 * addresses.
 */
package com.dordeto.weather.forecast.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.dordeto.weather.forecast.radar.activities.SettingActivity;
import com.dordeto.weather.forecast.radar.database.ApplicationModules;
import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.dordeto.weather.forecast.radar.models.location.Address;
import com.dordeto.weather.forecast.radar.models.weather.DataDay;
import com.dordeto.weather.forecast.radar.models.weather.DataHour;
import com.dordeto.weather.forecast.radar.models.weather.WeatherEntity;
import com.dordeto.weather.forecast.radar.pro.R;
import com.dordeto.weather.forecast.radar.service.WidgetService;
import com.dordeto.weather.forecast.radar.service.WidgetTransService;
import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.dordeto.weather.forecast.radar.widgets.KWidgetProvider;
import com.dordeto.weather.forecast.radar.widgets.NewWidgetProviderTrans;
import com.dordeto.weather.forecast.radar.widgets.WidgetProvider;
import com.dordeto.weather.forecast.radar.widgets.WidgetProviderTrans;
import com.dordeto.weather.forecast.radar.widgets.WidgetStateCache;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowJobScheduler;

import java.text.DecimalFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import weatherstub.WeatherStubServer;

/**
 * The four home-screen widgets: drawing a place, the refresh through WidgetService /
 * WidgetTransService against the stand-in, next/previous, the tap, and the empty layout.
 */
@Config(shadows = WidgetsTest.JobQueue.class)
public class WidgetsTest extends StubServerTest {
    /**
     * Cache keys for the two test places, built from the same coordinates the saved places use, so
     * stored() and saveForecast reach the entries the widgets read.
     */
    private static final String PARIS = WeatherUtils.buildAddressId(48.85, 2.35);
    private static final String LONDON = WeatherUtils.buildAddressId(51.5, -0.12);
    private static final long HOUR = 3600 * 1000L;
    /**
     * Parallel to LAYOUTS: the provider at index i is drawn with the layout at index i.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends AppWidgetProvider>[] PROVIDERS = new Class[]{WidgetProvider.class,
            KWidgetProvider.class, WidgetProviderTrans.class, NewWidgetProviderTrans.class};
    private static final int[] LAYOUTS = {R.layout.view_widget, R.layout.layout_kwidget, R.layout.view_widget_trans,
            R.layout.view_widget_new_trans};

    private ShadowAppWidgetManager widgets;

    /**
     * Keeps the work JobIntentService.enqueueWork hands to the job scheduler (Robolectric's keeps
     * only the job), so a test can give it to the service as the system would.
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * This is static and outlives a test, so setUp clears it.
         */
        static final List<Intent> queued = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            queued.add(work.getIntent());
            // The job is still passed on, so Robolectric's scheduler records it as before.
            return super.enqueue(job, work);
        }
    }

    @Before
    public void setUp() throws InterruptedException {
        // The widgets show the current conditions only within the hour they were fetched in:
        // a test never runs across the turn of the hour.
        long now = System.currentTimeMillis();
        // Milliseconds left to the next local hour. At 10:59:30 local time the hour is 59.5
        // minutes old, so toHour is 30 000 and the test sleeps 31 s, starting at 11:00:01.
        long toHour = HOUR - Math.floorMod(now + TimeZone.getDefault().getOffset(now), HOUR);
        if (toHour < 60 * 1000) {
            Thread.sleep(toHour + 1000);
        }
        // The widget state is process-wide, and statics outlive a test here.
        JobQueue.queued.clear();
        WidgetStateCache.resetWidgetState(context());
        // Cleared on its own, since it is a separate static collection from the state
        // resetWidgetState clears.
        WidgetStateCache.pendingAddressIds.clear();
        widgets = shadowOf(AppWidgetManager.getInstance(context()));
        // Robolectric hands an explicit broadcast also to every other manifest receiver whose
        // filter takes its action; on a device a provider's broadcasts reach that provider only.
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof AppWidgetProvider) {
                // An empty IntentFilter matches no action, so no app-widget provider is picked by
                // its filter any more.
                wrapper.intentFilter = new IntentFilter();
            }
        }
    }

    @Test
    public void basicWidgetShowsFetchedPlacesInTurnAndOpensTheApp() throws Exception {
        // Runs in Celsius. The helper returns the id of a widget already showing Paris.
        int id = showsPlacesInTurn(WidgetProvider.class, R.layout.view_widget, R.id.ll_widget, WidgetService.class, false);

        // The tap opens the app (through the launcher screen) on the place shown.
        Intent tap = tap(id, R.id.ll_widget);
        // Set before create(), because the next started activity is read right after create.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context());
        Activity launcher = Robolectric.buildActivity(SettingActivity.class, tap).create().get();
        Intent main = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The place name passes from the widget tap through SettingActivity to MainActivity under
        // the same extra key.
        assertEquals("Paris", main.getStringExtra("KEY_LOCATION_WIDGET"));
    }

    @Test
    public void detailedWidgetShowsTheDayAndSixHours() throws Exception {
        // Runs in Fahrenheit, so the temperatures below end in °F.
        int id = showsPlacesInTurn(KWidgetProvider.class, R.layout.layout_kwidget, R.id.main_view, WidgetService.class, true);

        WeatherEntity paris = stored(PARIS);
        // Humidity is stored as a fraction, so 0.73 shows as 73%.
        assertEquals(Math.round(paris.getCurrently().getHumidity() * 100) + "%", text(id, R.id.hudimity));
        // The precipitation intensity is converted from inches to millimetres and shown with at
        // most six decimals and no trailing zeros: 0.1 in shows as 2.54 followed by the mm unit
        // string.
        assertEquals(new DecimalFormat("#.######").format(paris.getCurrently().getPrecipIntensity() * 25.4)
                + " " + context().getString(R.string.mm_str), text(id, R.id.precipitation));
        DataDay today = paris.getDaily().getData().get(0);
        assertEquals(Math.round(today.getTemperatureMin()) + "°F", text(id, R.id.min_temp));
        assertEquals(Math.round(today.getTemperatureMax()) + "°F", text(id, R.id.max_temp));
        assertEquals(paris.getCurrently().getUvIndex(), text(id, R.id.uv_index));
        int[] temps = {R.id.temp_1, R.id.temp_2, R.id.temp_3, R.id.temp_4, R.id.temp_5, R.id.temp_6};
        int[] icons = {R.id.img_1, R.id.img_2, R.id.img_3, R.id.img_4, R.id.img_5, R.id.img_6};
        // The first six hourly entries, from index 0, fill the six slots in order, each with its
        // rounded temperature and its icon.
        for (int i = 0; i < 6; i++) {
            DataHour hour = paris.getHourly().getData().get(i);
            assertEquals(Math.round(hour.getTemperature()) + "°F", text(id, temps[i]));
            assertEquals(icon(hour.getIcon()), image(id, icons[i]));
        }
        // Only checked for not being empty.
        assertFalse(text(id, R.id.time_6).isEmpty());
    }

    @Test
    public void transparentWidgetRefreshesThroughItsOwnService() throws Exception {
        // The helper asserts by class name that this provider sends its refreshes to
        // WidgetTransService.
        showsPlacesInTurn(WidgetProviderTrans.class, R.layout.view_widget_trans, R.id.ll_widget, WidgetTransService.class, false);
    }

    @Test
    public void newTransparentWidgetShowsFetchedPlacesInTurn() throws Exception {
        // Runs in Fahrenheit, unlike the other transparent widget's test.
        showsPlacesInTurn(NewWidgetProviderTrans.class, R.layout.view_widget_new_trans, R.id.ll_widget, WidgetService.class, true);
    }

    @Test
    public void withoutPlacesEveryWidgetShowsTheEmptyLayout() {
        // No places are saved here, so each provider must draw its empty layout.
        for (int i = 0; i < PROVIDERS.length; i++) {
            int id = widgets.createWidget(PROVIDERS[i], LAYOUTS[i]);
            waitFor("empty layout of " + PROVIDERS[i].getSimpleName(),
                    () -> widgets.getViewFor(id).findViewById(R.id.ll_widget_empty) != null);
            assertFalse(text(id, R.id.tv_time_widget_empty).isEmpty());
            Intent tap = tap(id, R.id.ll_widget_empty);
            // A tap on the empty layout opens settings and names the widget. With -1 as the
            // default, a missing id fails the check.
            assertEquals(SettingActivity.class.getName(), tap.getComponent().getClassName());
            assertEquals(id, tap.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        }
    }

    @Test
    public void everyWidgetOfOneUpdateIsDrawn() {
        // The forecast gets the current time as both its current and update time, so the widgets
        // can draw without a fetch.
        savePlaces(place("Paris", 48.85, 2.35));
        long now = System.currentTimeMillis();
        saveForecast(PARIS, now, now, 50, 50);
        for (int i = 0; i < PROVIDERS.length; i++) {
            // Two widgets of one provider are created together, so one update carries both ids and
            // each must be drawn.
            int[] ids = widgets.createWidgets(PROVIDERS[i], LAYOUTS[i], 2);
            for (int id : ids) {
                waitFor(PROVIDERS[i].getSimpleName() + " " + id, () -> text(id, R.id.tv_address_widget).equals("Paris"));
            }
        }
    }

    @Test
    public void forecastWithNoHourForNowIsFetchedAgain() {
        savePlaces(place("Paris", 48.85, 2.35));
        // The hourly entries cover only three hours on either side of 72 hours ago, so none
        // matches the current hour and the widget must ask for a refresh.
        long old = System.currentTimeMillis() - 72 * HOUR;
        saveForecast(PARIS, old, old, 50, 50);
        for (int i = 0; i < PROVIDERS.length; i++) {
            // Cleared for each provider, so only the refresh asked by this provider counts.
            JobQueue.queued.clear();
            widgets.createWidget(PROVIDERS[i], LAYOUTS[i]);
            waitFor("a refresh asked by " + PROVIDERS[i].getSimpleName(), () -> !queuedRefreshes().isEmpty());
        }
    }

    @Test
    public void refreshesQueuedTogetherForTwoPlacesBothEnd() throws Exception {
        savePlaces(place("Paris", 48.85, 2.35), place("London", 51.5, -0.12));
        long now = System.currentTimeMillis();
        saveForecast(PARIS, now, now, 50, 50);
        saveForecast(LONDON, now, now, 50, 50);
        int paris = widgets.createWidget(WidgetProvider.class, R.layout.view_widget);
        int london = widgets.createWidget(WidgetProvider.class, R.layout.view_widget);
        // Both widgets start on the first saved place; next then moves only the second widget to
        // London.
        waitFor("Paris", () -> text(london, R.id.tv_address_widget).equals("Paris"));
        tap(london, R.id.iv_next_widget);
        waitFor("London", () -> text(london, R.id.tv_address_widget).equals("London"));
        tap(paris, R.id.iv_refresh_widget);
        tap(london, R.id.iv_refresh_widget);
        waitFor("both spinners", () -> shown(paris, R.id.iv_refresh_widget_animation)
                && shown(london, R.id.iv_refresh_widget_animation));

        // One service takes both, as the job scheduler hands them on.
        WidgetService service = Robolectric.buildService(WidgetService.class).create().get();
        for (Intent refresh : queuedRefreshes()) {
            handleWork(service, refresh);
        }
        // (Fresh data is redrawn a second after it was found.)
        waitFor("both spinners gone", () -> {
            // Each poll advances the looper clock by a second, which lets the delayed redraw run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return shown(paris, R.id.iv_refresh_widget) && shown(london, R.id.iv_refresh_widget);
        });
    }

    @Test
    public void staleForecastShowsTheCurrentHourAndIsFetchedAgainOnTheClockTick() throws Exception {
        savePlaces(place("Paris", 48.85, 2.35), place("London", 51.5, -0.12));
        long now = System.currentTimeMillis();
        saveForecast(PARIS, now, now, 50, 50);
        int id = widgets.createWidget(NewWidgetProviderTrans.class, R.layout.view_widget_new_trans);
        // No unit setting is stored, so the widget shows Celsius: 50 °F is 10.
        waitFor("fresh forecast", () -> text(id, R.id.tv_temperature_widget).equals("10"));
        assertTrue("fresh data is not fetched again", queuedRefreshes().isEmpty());

        // Three hours old: the hour now is taken from the hourly list, and a new fetch is asked.
        saveForecast(PARIS, now - 3 * HOUR, now - 3 * HOUR, 50, 68);
        // The clock-tick broadcast is what makes the widget redraw from stored data here.
        context().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        waitFor("the hourly entry for now", () -> text(id, R.id.tv_temperature_widget).equals("20"));
        assertEquals(icon("rain"), image(id, R.id.iv_weather_status_widget));
        // The queued refresh carries the whole Address object, not just its key.
        assertEquals("Paris", ((Address) queuedRefreshes().get(0).getSerializableExtra("ADDRESS_ENTITY"))
                .getFormatted_address());

        runQueuedWork();
        // The stored update time must reach now or later, which shows the server's forecast
        // replaced the saved one. The widget must show that forecast's temperature in Celsius.
        waitFor("the stand-in's forecast", () -> stored(PARIS).getUpdatedTime() >= now
                && text(id, R.id.tv_temperature_widget).equals(degrees(stored(PARIS).getCurrently().getTemperature(), true)));
    }

    @Test
    public void refreshShowsTheSpinnerUntilTheFetchEndsAndAFailedPlaceIsNotFetchedOnEachRedraw() throws Exception {
        savePlaces(place("Paris", 48.85, 2.35), place("London", 51.5, -0.12));
        // With the server stopped, the first fetch fails.
        server.stop();
        int id = widgets.createWidget(WidgetProvider.class, R.layout.view_widget);
        waitFor("spinner while fetching", () -> shown(id, R.id.iv_refresh_widget_animation));
        runQueuedWork();
        waitFor("spinner cleared after the failure", () -> shown(id, R.id.iv_refresh_widget));
        assertFalse(shown(id, R.id.iv_refresh_widget_animation));
        // No new refresh is queued after the failure, even though the widget has redrawn.
        assertTrue("a failed place is not fetched again on each redraw", queuedRefreshes().isEmpty());

        // Assigning the field makes stopServer stop this new server, and the property must point
        // at its new URL.
        server = new WeatherStubServer(0, "Paris");
        server.start();
        System.setProperty("weather.server", server.baseUrl());
        tap(id, R.id.iv_refresh_widget);
        waitFor("spinner on refresh", () -> shown(id, R.id.iv_refresh_widget_animation));
        // A tapped refresh names the place by its cache key instead of the Address object.
        assertEquals(PARIS, queuedRefreshes().get(0).getStringExtra("ADDRESS_ENTITY_ID"));
        runQueuedWork();
        waitFor("the fetched forecast and no spinner", () -> text(id, R.id.tv_address_widget).equals("Paris")
                && shown(id, R.id.iv_refresh_widget));
        assertFalse(shown(id, R.id.iv_refresh_widget_animation));
    }

    @Test
    public void nextAndPreviousWrapAround() {
        savePlaces(place("Paris", 48.85, 2.35), place("London", 51.5, -0.12));
        long now = System.currentTimeMillis();
        saveForecast(PARIS, now, now, 50, 50);
        saveForecast(LONDON, now, now, 50, 50);
        int id = widgets.createWidget(WidgetProviderTrans.class, R.layout.view_widget_trans);
        waitFor("Paris", () -> text(id, R.id.tv_address_widget).equals("Paris"));
        // Previous from the first of two places wraps around to the last.
        tap(id, R.id.iv_previous_widget);
        waitFor("previous from the first is the last", () -> text(id, R.id.tv_address_widget).equals("London"));
        tap(id, R.id.iv_next_widget);
        waitFor("next from the last is the first", () -> text(id, R.id.tv_address_widget).equals("Paris"));
    }

    @Test
    public void currentLocationWithoutCoordinatesIsLookedUpAndShown() throws Exception {
        // Turns on current-location mode with an address that has a name but no geometry, so the
        // coordinates must be found first.
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, context());
        Address here = new Address();
        here.setFormatted_address("?");
        PreferenceHelper.saveObjectSPR(here, "KEY_OBJECT_ADDRESS", context());
        int id = widgets.createWidget(WidgetProvider.class, R.layout.view_widget);
        waitFor("placeholder while locating", () -> shown(id, R.id.iv_refresh_widget_animation));
        runQueuedWork();
        // The expected name is the IP lookup reply, with no space after the comma.
        waitFor("the place found by IP", () -> text(id, R.id.tv_address_widget).equals("Paris,France"));
    }

    /**
     * Draws the widget for the first of two places (placeholder and spinner until the queued
     * fetch ran, then the stand-in's forecast), moves to the second place and back, and checks
     * that the tap opens the app on the first place.
     */
    private int showsPlacesInTurn(Class<? extends AppWidgetProvider> provider, int layout, int tapTarget,
                                  Class<?> service, boolean fahrenheit) throws Exception {
        // The unit flag is stored as a string, like the other settings the widgets read.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", String.valueOf(fahrenheit), context());
        savePlaces(place("Paris", 48.85, 2.35), place("London", 51.5, -0.12));
        int id = widgets.createWidget(provider, layout);
        // No forecast is stored yet, so the widget shows the "--" placeholder and the spinner
        // until the queued fetch runs.
        waitFor("placeholder and spinner", () -> text(id, R.id.tv_address_widget).equals("--")
                && shown(id, R.id.iv_refresh_widget_animation));
        assertEquals(service.getName(), queuedRefreshes().get(0).getComponent().getClassName());

        runQueuedWork();
        waitFor("Paris from the stand-in", () -> text(id, R.id.tv_address_widget).equals("Paris"));
        // The forecast request path ends with the place's cache key.
        assertTrue(server.requests().stream().anyMatch(r -> r.endsWith("/" + PARIS)));
        WeatherEntity paris = stored(PARIS);
        // The widget shows Celsius when fahrenheit is false, so degrees is asked for the opposite
        // flag.
        assertEquals(degrees(paris.getCurrently().getTemperature(), !fahrenheit), text(id, R.id.tv_temperature_widget));
        assertTrue(text(id, R.id.tv_temperature_type).endsWith(fahrenheit ? "F" : "C"));
        assertEquals(WeatherUtils.translateSummary(paris.getCurrently().getSummary(), context()),
                text(id, R.id.tv_summary_widget));
        assertEquals(icon(paris.getCurrently().getIcon()), image(id, R.id.iv_weather_status_widget));
        assertFalse(shown(id, R.id.iv_refresh_widget_animation));

        tap(id, R.id.iv_next_widget);
        // London has no stored forecast, so moving to it shows the placeholder and queues a fetch.
        waitFor("London's placeholder", () -> text(id, R.id.tv_address_widget).equals("--"));
        runQueuedWork();
        waitFor("London after next", () -> text(id, R.id.tv_address_widget).equals("London"));
        // Paris is cached by now, so going back draws it without running any queued work.
        tap(id, R.id.iv_previous_widget);
        waitFor("Paris after previous", () -> text(id, R.id.tv_address_widget).equals("Paris"));

        // The tap target differs by layout; each must open SettingActivity with the shown place's
        // name.
        Intent open = tap(id, tapTarget);
        assertEquals(SettingActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Paris", open.getStringExtra("KEY_LOCATION_WIDGET"));
        return id;
    }

    /** The refreshes asked of the widget services and not yet run. */
    private static List<Intent> queuedRefreshes() {
        List<Intent> refreshes = new ArrayList<>();
        for (Intent intent : JobQueue.queued) {
            // Only intents carrying the WIDGET_REFRESH extra count. The queue itself is left as it
            // is, so the same refreshes can still be run later.
            if (intent.hasExtra("WIDGET_REFRESH")) {
                refreshes.add(intent);
            }
        }
        return refreshes;
    }

    /** Hands the queued widget refreshes to their services, as the job scheduler would. */
    private static void runQueuedWork() throws Exception {
        // Copied and cleared before running, so work queued while a refresh is handled waits for
        // the next call instead of changing the list being looped over.
        List<Intent> work = new ArrayList<>(JobQueue.queued);
        JobQueue.queued.clear();
        for (Intent intent : work) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            // Work for any other service is dropped, since the queue has already been cleared.
            if (service == WidgetService.class || service == WidgetTransService.class) {
                handleWork(Robolectric.buildService(service.asSubclass(JobIntentService.class)).create().get(), intent);
            }
        }
    }

    /** Clicks the view; returns the activity intent the click started, if any. */
    private Intent tap(int widgetId, int viewId) {
        // performClick returns true only when the view has a click handler, so tapping a view
        // without one fails here. The next started activity is taken from the queue, and is null
        // if the click started none.
        assertTrue(widgets.getViewFor(widgetId).findViewById(viewId).performClick());
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Stores a forecast for the key: current conditions at currentlyTime at currentF °F and clear,
     * and hourly rain at hourF °F for the local hours from three before to three after
     * currentlyTime.
     */
    private static void saveForecast(String key, long currentlyTime, long updatedTime, double currentF, double hourF) {
        // The start of the local hour that holds currentlyTime. With a UTC+1 default zone and
        // currentlyTime at 10:20 UTC (11:20 local), floorMod gives 20 minutes, so hourStart is
        // 10:00 UTC, which is 11:00 local.
        long hourStart = currentlyTime - Math.floorMod(currentlyTime + TimeZone.getDefault().getOffset(currentlyTime), HOUR);
        StringBuilder hours = new StringBuilder();
        for (int i = -3; i <= 3; i++) {
            // Builds seven entries, from -3 to +3 hours, with a leading comma on each after the
            // first. Times are written in seconds.
            hours.append(i > -3 ? "," : "").append("{\"time\":").append((hourStart + i * HOUR) / 1000)
                    .append(",\"summary\":\"Rain\",\"icon\":\"rain\",\"temperature\":").append(hourF).append('}');
        }
        // A GMT forecast with one daily entry, 40 to 60 °F, starting at hourStart.
        WeatherEntity entity = WeatherUtils.parseWeather("{\"timezone\":\"Etc/GMT\",\"offset\":0,"
                + "\"currently\":{\"time\":" + currentlyTime / 1000 + ",\"summary\":\"Clear\",\"icon\":\"clear-day\","
                + "\"temperature\":" + currentF + "},\"hourly\":{\"data\":[" + hours + "]},"
                + "\"daily\":{\"data\":[{\"time\":" + hourStart / 1000 + ",\"temperatureMin\":40,\"temperatureMax\":60}]}}");
        // Set after parsing, so a test can choose how old the stored forecast counts as, apart
        // from its current-conditions time.
        entity.setUpdatedTime(updatedTime);
        ApplicationModules.getInstants().saveWeatherData(context(), key, entity);
    }

    private static WeatherEntity stored(String key) {
        return ApplicationModules.getInstants().getWeatherData(context(), key);
    }

    /** Whole degrees of the rounded Fahrenheit reading, as the widgets show the temperature. */
    private static String degrees(double fahrenheit, boolean celsius) {
        // Rounds to whole °F first, then converts: 33.6 °F becomes 34, then (34 - 32) × 5 / 9 =
        // 1.11, shown as 1. An input of 68 gives 20.
        return String.valueOf(celsius ? Math.round((Math.round(fahrenheit) - 32) * 5 / 9.0) : Math.round(fahrenheit));
    }

    private static int icon(String id) {
        // Maps an icon name to its drawable id, so "clear-day" becomes ic_clear_day. An unknown
        // name gives 0, which cannot match a drawn image.
        return context().getResources().getIdentifier("ic_" + id.replace('-', '_'), "drawable",
                context().getPackageName());
    }

    private String text(int widgetId, int viewId) {
        // Throws ClassCastException when the view is not a TextView.
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    private boolean shown(int widgetId, int viewId) {
        // INVISIBLE and GONE both count as not shown.
        return widgets.getViewFor(widgetId).findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    private int image(int widgetId, int viewId) {
        ImageView view = widgets.getViewFor(widgetId).findViewById(viewId);
        assertNotNull(view.getDrawable());
        // The resource id the shown drawable was created from, for comparison with icon().
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
