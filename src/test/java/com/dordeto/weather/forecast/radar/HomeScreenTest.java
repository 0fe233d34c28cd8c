/*
 * Drives MainActivity under Robolectric against the test server with two saved places. Each field
 * a home page shows is checked against the forecast that the server's generator builds for the
 * same place and time, read back through reflection. The expected strings are derived here from
 * that Fahrenheit JSON by the same conversions and rounding. launch builds the activity and polls
 * a condition through waitFor while the main looper runs. The helpers find the current
 * HomeFragment through the pager adapter, detail pages in fragment_container, and cache entries
 * keyed by "lat,lng". The tests also cover cache-age windows, the error path, ad fallbacks,
 * wrap-around paging and the ten-second request timeout.
 */
package com.dordeto.weather.forecast.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.dordeto.weather.forecast.radar.adapter.LocationPagerAdapter;
import com.dordeto.weather.forecast.radar.database.ApplicationModules;
import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.dordeto.weather.forecast.radar.fragments.ForecastFragment;
import com.dordeto.weather.forecast.radar.fragments.HomeFragment;
import com.dordeto.weather.forecast.radar.fragments.HourlyForecastFragment;
import com.dordeto.weather.forecast.radar.fragments.NavigationDrawerFragment;
import com.dordeto.weather.forecast.radar.fragments.WeatherPageFragment;
import com.dordeto.weather.forecast.radar.models.weather.WeatherEntity;
import com.dordeto.weather.forecast.radar.network.NetworkCallback;
import com.dordeto.weather.forecast.radar.network.RequestType;
import com.dordeto.weather.forecast.radar.network.WeatherFetcher;
import com.dordeto.weather.forecast.radar.pro.R;
import com.dordeto.weather.forecast.radar.weather.BannerHolder;
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The home screen with its hourly and daily lists, the day detail, the background
 * by weather and the ad placements, run against the forecast stand-in with two saved
 * places, shown in °C, m/s, inches and mmHg.
 */
public class HomeScreenTest extends StubServerTest {
    /**
     * These doubles are joined into request URLs and cache keys by string concatenation. Their
     * printed form, such as "48.8566,2.3522", is what forecastRequests, count and cached search
     * for.
     */
    private static final double PARIS_LAT = 48.8566, PARIS_LNG = 2.3522;
    private static final double TOKYO_LAT = 35.6762, TOKYO_LNG = 139.6503;

    /**
     * Set only by launch, so every helper that reads the screen needs launch to have run first.
     */
    private MainActivity activity;

    @Before
    public void savePlacesAndUnits() {
        // The preferences are written before the activity is built, so it reads them when it is
        // created.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context());
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context());
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 2, context());
        PreferenceHelper.saveIntSPR("key_precipitation_unit", 1, context());
        PreferenceHelper.saveIntSPR("key_pressure_unit", 0, context());
        // The saved order is the pager order: Paris is item 1 and Tokyo item 2. Item 0 and item 4
        // are wrap-around copies, and item 3 is the ad page.
        savePlaces(place("Paris, France", PARIS_LAT, PARIS_LNG), place("Tokyo, Japan", TOKYO_LAT, TOKYO_LNG));
    }

    @Test
    public void homePagesShowEachPlaceForecastAndRefresh() throws Exception {
        launch();
        assertEquals("Paris, France", title());
        JsonObject paris = shownForecast(PARIS_LAT, PARIS_LNG);
        JsonObject now = paris.getAsJsonObject("currently");
        View page = page().getView();
        // celsius rounds to a whole degree: 50°F gives 10, and 51°F gives 10.56, which shows as
        // 11.
        assertEquals(celsius(now, "temperature") + "", text(page, R.id.tvTemperature));
        assertEquals(now.get("summary").getAsString(), text(page, R.id.tvSummary));
        assertEquals(celsius(day(paris, 0), "temperatureMax") + "", text(page, R.id.tvMaxTemperature));
        // Wind speed is multiplied by 0.44704 and rounded before the unit string is added after a
        // space. For example, 10 becomes 4.4704, which shows as "4 " plus the unit.
        assertEquals(Math.round(now.get("windSpeed").getAsDouble() * 0.44704) + " "
                + activity.getString(R.string.distance_mpers), text(page, R.id.tvWindSpeed));
        // Precipitation keeps four decimals and has no space before its unit. %.4f uses the
        // default locale, so the decimal mark follows the JVM's locale.
        assertEquals(String.format("%.4f", now.get("precipIntensity").getAsDouble())
                + activity.getString(R.string.inch_str), text(page, R.id.tvPrecipitation));
        // Pressure comes from the first day's entry, not from "currently".
        double pressure = day(paris, 0).get("pressure").getAsDouble();
        // The value is rounded twice: first to two decimals, then to a whole number. 1013.25 ×
        // 0.750062 = 760.0003, which becomes 760.0 and then 760.
        assertEquals(Math.round(Math.round(pressure * 0.750062 * 100) / 100.0) + " "
                + activity.getString(R.string.mmhg_str), text(page, R.id.tvPressure));

        // The next 25 hours: chance of rain in the list, temperature on the chart.
        RecyclerView hours = page.findViewById(R.id.rvHour);
        // The hourly strip shows 25 hours: the current hour and the next 24.
        assertEquals(25, hours.getAdapter().getItemCount());
        LineChart chart = page.findViewById(R.id.line_chart_hourly);
        for (int i = 0; i < 25; i++) {
            JsonObject hour = hour(paris, i);
            assertEquals(percent(hour) + "%", text(row(hours, i), R.id.tvRainChanceValue));
            // Chart entries hold floats, so the y value is rounded before it is compared with the
            // rounded Celsius value.
            assertEquals(celsius(hour, "temperature"),
                    Math.round(chart.getData().getDataSetByIndex(0).getEntryForIndex(i).getY()));
        }
        // The next days: chance of rain and the day's range (whole degrees, truncated) on the bars.
        RecyclerView days = page.findViewById(R.id.rvDay);
        RecyclerView bars = page.findViewById(R.id.rvChartDaily);
        assertEquals(8, days.getAdapter().getItemCount());
        for (int i = 0; i < 8; i++) {
            assertEquals(percent(day(paris, i)) + "%", text(row(days, i), R.id.tvRainChanceValue));
            // The bars truncate with an int cast instead of rounding. 51°F is 10.56, so the bar
            // shows 10ᵒ while the day list shows 11.
            assertEquals((int) toCelsius(day(paris, i).get("temperatureMax").getAsDouble()) + "ᵒ",
                    text(row(bars, i), R.id.tv_temp_max));
        }

        // Paging to the second place shows its own forecast.
        activity.getViewPager().setCurrentItem(2);
        waitFor("Tokyo page", () -> shown(page()));
        assertEquals("Tokyo, Japan", title());
        JsonObject tokyoNow = shownForecast(TOKYO_LAT, TOKYO_LNG).getAsJsonObject("currently");
        assertEquals(celsius(tokyoNow, "temperature") + "", text(page().getView(), R.id.tvTemperature));
        // page still holds the Paris view captured before paging. Joining temperature and wind
        // means the check fails only if both fields match on the two pages.
        assertNotEquals(text(page, R.id.tvTemperature) + text(page, R.id.tvWindSpeed),
                text(page().getView(), R.id.tvTemperature) + text(page().getView(), R.id.tvWindSpeed));

        // Pulling to refresh once the data is over 15 minutes old fetches the place again.
        ageCache(TOKYO_LAT, TOKYO_LNG, 16);
        // Read after the cache was aged, so the wait below expects exactly one new request for
        // Tokyo.
        int before = forecastRequests(TOKYO_LAT, TOKYO_LNG);
        page().onRefresh();
        // Exactly one more request, the spinner off, no dialog, and an updated time within the
        // last minute show that the fetch finished and was written back to the cache.
        waitFor("refetch", () -> forecastRequests(TOKYO_LAT, TOKYO_LNG) == before + 1 && !refreshing() && !dialogShown()
                && System.currentTimeMillis() - cached(TOKYO_LAT, TOKYO_LNG).getUpdatedTime() < 60000);
    }

    @Test
    public void pageWithoutServerTakesTheErrorPath() {
        // With the server stopped, the launch condition is that a loading dialog was shown at some
        // point and is now closed, with no refresh running.
        server.stop();
        launch(() -> loadingDialogs() > 0 && !dialogShown() && !refreshing());
        assertEquals("Paris, France", title());
        // An empty temperature is also what shown() treats as "not loaded", so this page never
        // counted as shown.
        assertEquals("", text(page().getView(), R.id.tvTemperature));
        // No entry is saved for a place whose fetch failed.
        assertNull(cached(PARIS_LAT, PARIS_LNG));
    }

    @Test
    public void hourlyAndDailyListsOpenAndGoBack() throws Exception {
        launch();
        JsonObject paris = shownForecast(PARIS_LAT, PARIS_LNG);

        page().getView().findViewById(R.id.llMoreHour).performClick();
        ListView list = detailList(ForecastFragment.class);
        assertEquals(48, list.getAdapter().getCount());
        // getView(5, null, list) builds the row straight from the adapter, so the row need not be
        // on screen.
        assertEquals(celsius(hour(paris, 5), "temperature") + "", text(list.getAdapter().getView(5, null, list), R.id.tvTemperature));
        goBack();

        page().getView().findViewById(R.id.llMoreDay).performClick();
        list = detailList(WeatherPageFragment.class);
        // The daily detail list has one row per day, 8, the same count as the day list on the home
        // page.
        assertEquals(8, list.getAdapter().getCount());
        View row = list.getAdapter().getView(3, null, list);
        assertEquals(celsius(day(paris, 3), "temperatureMax") + "", text(row, R.id.tvMaxTemperature));
        assertEquals(celsius(day(paris, 3), "temperatureMin") + "", text(row, R.id.tvMinTemperature));
        goBack();

        // A tap on an hour cell opens the hourly list too.
        row(page().getView().findViewById(R.id.rvHour), 2).findViewById(R.id.ll_hour).performClick();
        assertEquals(48, detailList(ForecastFragment.class).getAdapter().getCount());
        goBack();
    }

    @Test
    public void dayWithoutHoursOpensWithItsListHidden() throws Exception {
        launch();
        JsonObject dayForecast = shownForecast(PARIS_LAT, PARIS_LNG);
        // The day's "time" is the key the hourly cache for that day is saved under.
        long dayTime = day(dayForecast, 2).get("time").getAsLong();
        // The hourly array is emptied and saved under that day's time before the tap. The detail
        // page then finds an hour-less entry for that day, and its list is expected to be GONE.
        dayForecast.getAsJsonObject("hourly").add("data", new JsonArray());
        ApplicationModules.getInstants().saveHourlyWeatherData(context(), String.valueOf(dayTime),
                new Gson().fromJson(dayForecast, WeatherEntity.class));

        row(page().getView().findViewById(R.id.rvDay), 2).findViewById(R.id.rl_day_of_week).performClick();
        assertEquals(View.GONE, detailList(HourlyForecastFragment.class).getVisibility());
    }

    @Test
    public void dayDetailFetchesTheDayOnceAndGoesBack() throws Exception {
        launch();
        long dayTime = day(shownForecast(PARIS_LAT, PARIS_LNG), 2).get("time").getAsLong();
        // Requests for one day's hours are type=5 and end in lat,lng,time. count matches
        // substrings, so this string counts only requests for this day.
        String request = "type=5&app_id=com.dordeto.weather.forecast.radar&request=https://api.forecast.io/forecast/PROXY_KEY/"
                + PARIS_LAT + "," + PARIS_LNG + "," + dayTime;

        row(page().getView().findViewById(R.id.rvDay), 2).findViewById(R.id.rl_day_of_week).performClick();
        ListView list = detailList(HourlyForecastFragment.class);
        // A count above 1 means rows arrived, not just the header view.
        waitFor("day's hours", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        // dayOnly true asks the generator for that single day, which the detail list is compared
        // with.
        JsonObject dayForecast = forecast(PARIS_LAT, PARIS_LNG, dayTime, true);
        assertEquals(1, list.getHeaderViewsCount());
        // 24 hours plus the header view, so hour 14 is at adapter position 15.
        assertEquals(24 + 1, list.getAdapter().getCount());
        assertEquals(celsius(hour(dayForecast, 14), "temperature") + "",
                text(list.getAdapter().getView(1 + 14, null, list), R.id.tvTemperature));
        assertEquals(1, count(request));
        // After the fetch, the day's hours are cached under its time.
        assertTrue(ApplicationModules.getInstants().getHourlyWeatherData(context(), dayTime) != null);
        goBack();

        // The second visit is served from the cache kept by the day's time.
        row(page().getView().findViewById(R.id.rvDay), 2).findViewById(R.id.rl_day_of_week).performClick();
        ListView again = detailList(HourlyForecastFragment.class);
        assertEquals(24 + 1, again.getAdapter().getCount());
        // Still one request: the second visit did not go to the server.
        assertEquals(1, count(request));
        goBack();
    }

    @Test
    public void backgroundFollowsTheWeatherWhileSwitchedOn() throws Exception {
        launch();
        // background maps the current icon to a drawable name. For example, "clear-day" becomes
        // "bg_clear_day".
        int weatherBackground = background(PARIS_LAT, PARIS_LNG);
        ImageView background = activity.findViewById(R.id.ivHome);
        assertEquals(weatherBackground, shadowOf(background.getDrawable()).getCreatedFromResId());

        // The first tap clears the background image and the second brings back the weather one.
        activity.findViewById(R.id.auto_change_bg).performClick();
        assertNull(background.getDrawable());
        activity.findViewById(R.id.auto_change_bg).performClick();
        assertEquals(weatherBackground, shadowOf(background.getDrawable()).getCreatedFromResId());

        CompoundButton drawerToggle = activity.findViewById(R.id.tg_backround_by_weather);
        // The drawer switch writes key_auto_change_bg. It is read here with a default of true, so
        // false proves the switch wrote it.
        drawerToggle.setChecked(false);
        assertFalse(new PreferenceHelper().getBooleanSPR("key_auto_change_bg", activity, true));
        assertNull(background.getDrawable());
        drawerToggle.setChecked(true);
        assertEquals(weatherBackground, shadowOf(background.getDrawable()).getCreatedFromResId());

        // When the places are reloaded while another page is on screen, that page's weather stays.
        activity.getViewPager().setCurrentItem(2);
        waitFor("Tokyo page", () -> shown(page()));
        // This broadcast makes the places reload while Tokyo is on screen.
        context().sendBroadcast(new Intent("com.droidteam.weather.location.service"));
        waitFor("Tokyo page rebuilt", () -> shown(page()));
        // Gives pending cache reads time to arrive before the background is compared with Tokyo's.
        settle(500);
        assertEquals(background(TOKYO_LAT, TOKYO_LNG), shadowOf(background.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void adPlacementsTakeTheirNoFillPathAndScreensStayWhole() {
        launch();
        // Once launched, both the splash and the loading indicator are hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.rl_splash).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_loading).getVisibility());
        // Each banner ends on its last retry unit id and is hidden, so every unit in its chain was
        // tried.
        assertLastUnitFailed(BannerHolder.mainBannerView, R.string.banner_id_main_retry_2);
        assertLastUnitFailed(BannerHolder.pageBannerView, R.string.banner_medium_ad_page_retry_2);
        assertLastUnitFailed(BannerHolder.dialogBannerView, R.string.banner_medium_ad_dialog_retry_2);
        // With no gift ad loaded, the gift icon stays hidden.
        assertNull(BannerHolder.giftAd);
        assertEquals(View.GONE, activity.findViewById(R.id.iv_gift_home).getVisibility());

        // The ad page keeps its layout with the failed banner in place.
        activity.getViewPager().setCurrentItem(3);
        // Idles the looper so the ad page's view is built before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        View adPage = page().getView();
        assertEquals(activity.getString(R.string.txt_advertisement), title());
        assertEquals(View.GONE, adPage.findViewById(R.id.ll_home_weather).getVisibility());
        assertEquals(View.VISIBLE, adPage.findViewById(R.id.ll_adsview).getVisibility());
        // assertSame checks that the page holds the same banner view object, not a copy.
        assertSame(BannerHolder.pageBannerView, ((ViewGroup) adPage.findViewById(R.id.ll_native_home_page)).getChildAt(0));

        // Back on a weather page, the detail list holds the failed main banner under its rows.
        activity.getViewPager().setCurrentItem(1);
        waitFor("Paris page", () -> shown(page()));
        page().getView().findViewById(R.id.llMoreHour).performClick();
        assertEquals(48, detailList(ForecastFragment.class).getAdapter().getCount());
        // The detail page's bottom slot holds the same main banner instance that the activity
        // holds.
        assertSame(BannerHolder.mainBannerView, ((ViewGroup) detail().getView().findViewById(R.id.ll_banner_bottom)).getChildAt(0));
    }

    @Test
    public void pageSelectionAndRefreshKeepTheirCacheWindows() {
        launch();
        activity.getViewPager().setCurrentItem(2);
        // Waits for the cache as well, because the request count read next must include Tokyo's
        // first fetch.
        waitFor("Tokyo page", () -> shown(page()) && cached(TOKYO_LAT, TOKYO_LNG) != null);

        // Refresh uses data under 15 minutes old and fetches older data.
        int fetched = forecastRequests(TOKYO_LAT, TOKYO_LNG);
        // 14 minutes is inside the 15-minute refresh window, so the request count must stay the
        // same.
        ageCache(TOKYO_LAT, TOKYO_LNG, 14);
        page().onRefresh();
        waitFor("refresh from cache", () -> !refreshing());
        assertEquals(fetched, forecastRequests(TOKYO_LAT, TOKYO_LNG));

        // Selecting a page shows data under 30 minutes old as it is stored.
        JsonObject json = new Gson().toJsonTree(cached(TOKYO_LAT, TOKYO_LNG)).getAsJsonObject();
        // 212°F is (212 − 32) × 5 / 9 = 100°C, so "100" on screen can only come from this edited
        // stored copy.
        json.getAsJsonObject("currently").addProperty("temperature", 212);
        WeatherEntity stored = new Gson().fromJson(json, WeatherEntity.class);
        // 29 minutes is inside the 30-minute window that page selection uses.
        stored.setUpdatedTime(System.currentTimeMillis() - 29 * 60000);
        ApplicationModules.getInstants().saveWeatherData(context(), TOKYO_LAT + "," + TOKYO_LNG, stored);
        // Leaving page 2 and returning selects it again, which runs the page's load.
        activity.getViewPager().setCurrentItem(1);
        activity.getViewPager().setCurrentItem(2);
        waitFor("stored Tokyo", () -> "100".equals(text(page().getView(), R.id.tvTemperature)));
        assertEquals(fetched, forecastRequests(TOKYO_LAT, TOKYO_LNG));

        // Older data is fetched again.
        ageCache(TOKYO_LAT, TOKYO_LNG, 31);
        // The entry is now 31 minutes old, past the window, so selecting the page again must fetch
        // once and replace the "100".
        activity.getViewPager().setCurrentItem(1);
        activity.getViewPager().setCurrentItem(2);
        waitFor("fetched Tokyo", () -> forecastRequests(TOKYO_LAT, TOKYO_LNG) == fetched + 1
                && !"100".equals(text(page().getView(), R.id.tvTemperature)) && !dialogShown());
    }

    @Test
    public void wrapAroundPagesHandOverToTheRealPages() {
        launch();
        ViewPager pager = activity.getViewPager();
        // Captured so that landing on the first page after the wrap can be checked as the same
        // fragment instance.
        Fragment firstPage = page();

        // Past the last page (the ad page) comes the copy of the first, then the first itself.
        settleOn(pager, 3);
        // Item 4 is the copy of the first page. Once the swipe settles, the pager moves to item 1.
        settleOn(pager, 4);
        assertEquals(1, pager.getCurrentItem());
        assertSame(firstPage, page());
        assertEquals("Paris, France", title());
        waitFor("Paris page", () -> shown(page()));

        // Before the first page comes the copy of the last, then the last itself.
        settleOn(pager, 0);
        // Item 0 is the copy of the last page, so the pager moves to item 3, the ad page.
        assertEquals(3, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.txt_advertisement), title());
    }

    @Test
    public void timeoutCancelsTheRequestAfterTenSeconds() throws Exception {
        // Listens on a free loopback port (0 picks it) with a backlog of 50, and accepts
        // connections but never answers. The 10-second accept timeout keeps accept from blocking
        // forever if a request never arrives.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            silent.setSoTimeout(10000);
            // The test sends both requests to this socket through the weather.server property.
            System.setProperty("weather.server", "http://127.0.0.1:" + silent.getLocalPort());
            List<String> errors = new ArrayList<>();
            NetworkCallback callback = new NetworkCallback() {
                @Override
                public void onResponse(RequestType type, String response, String extra) {
                    errors.add("response " + type);
                }

                @Override
                public void onError(RequestType type, int code, String message) {
                    errors.add(type + " " + code);
                }
            };
            // One fetcher for the current forecast and one for a day's hours, both sharing one
            // callback that records each outcome as text.
            new WeatherFetcher(callback).requestWeatherCached15Min(PARIS_LAT, PARIS_LNG, 0);
            new WeatherFetcher(callback).requestWeatherHourly(PARIS_LAT, PARIS_LNG, 1700000000L);
            List<Socket> held = new ArrayList<>();
            // Both connections are accepted and held open without a reply, so only the timeout can
            // end the requests.
            held.add(silent.accept());
            held.add(silent.accept());

            // After 9.9 s on the looper clock neither request has reported. Another 0.2 s crosses
            // 10 s, and each reports code -101 once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
            assertTrue(errors.isEmpty());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertEquals(List.of("WEATHER_REQUEST -101", "WEATHER_REQUEST_HOURLY -101"), errors);

            // The cancelled requests report nothing more when their connections fail.
            for (Socket socket : held) {
                // Closing the held connections makes the requests' reads fail.
                socket.close();
            }
            silent.close();
            // settle runs on the wall clock, giving the failed reads time to report. The list must
            // stay the same, so cancelled requests make no further callbacks.
            settle(1500);
            assertEquals(List.of("WEATHER_REQUEST -101", "WEATHER_REQUEST_HOURLY -101"), errors);
        }
    }

    // ---------------------------------------------------------------------------------------

    private void launch() {
        // Default condition: the IP lookup was requested, the current page shows a temperature,
        // and no dialog is open.
        launch(() -> count("ipfind") > 0 && shown(page()) && !dialogShown());
    }

    /**
     * Starts the home screen, lets the splash end (its countdown runs on the looper clock) and
     * waits for the condition; with the stand-in running, that includes the IP lookup that follows
     * the refused location permission.
     */
    private void launch(BooleanSupplier settled) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advances the looper clock by one second so the splash countdown can finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("home screen", () -> page() != null && settled.getAsBoolean());
    }

    private HomeFragment page() {
        LocationPagerAdapter adapter = (LocationPagerAdapter) activity.getViewPager().getAdapter();
        // The adapter is null before the pager is set up, which makes page() return null. The
        // waits rely on that.
        return adapter == null ? null : (HomeFragment) adapter.getFragment(activity.getViewPager().getCurrentItem());
    }

    private static boolean shown(HomeFragment page) {
        // A page counts as shown once its view exists and the temperature text is not empty.
        return page != null && page.getView() != null && !text(page.getView(), R.id.tvTemperature).isEmpty();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString();
    }

    private boolean refreshing() {
        // Needs a current page with a view, otherwise this throws.
        return ((SwipeRefreshLayout) page().getView().findViewById(R.id.swipe_refresh_layout)).isRefreshing();
    }

    private static boolean dialogShown() {
        // getShownDialogs also lists dialogs already closed, so isShowing picks out the ones still
        // open.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static int loadingDialogs() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Counts every ProgressDialog ever shown with the loading message, closed ones
            // included. This is how the error test can see that loading started after the dialog
            // is gone.
            if (dialog instanceof ProgressDialog && context().getString(R.string.alert_loading_data)
                    .equals(String.valueOf(shadowOf((ProgressDialog) dialog).getMessage()))) {
                count++;
            }
        }
        return count;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View row(RecyclerView list, int position) {
        // findViewByPosition returns null for rows not laid out, and text() on that row would
        // throw.
        return list.getLayoutManager().findViewByPosition(position);
    }

    /**
     * Waits for the detail page of that type to show in the fragment container and returns its list.
     */
    private ListView detailList(Class<? extends Fragment> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(detail()) && detail().getView() != null);
        // All three detail page types keep their list under the id lvHour.
        return detail().getView().findViewById(R.id.lvHour);
    }

    private Fragment detail() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Taps the detail page's back arrow and checks that the home page and its toolbar are back.
     */
    private void goBack() {
        Toolbar toolbar = detail().getView().findViewById(R.id.toolbar_hourly);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The back arrow is taken to be the toolbar's first ImageButton child.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
                break;
            }
        }
        // The detail page is gone once fragment_container holds no fragment.
        waitFor("home page", () -> detail() == null);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, NavigationDrawerFragment.drawerLayout.getDrawerLockMode(Gravity.START));
        assertEquals(View.VISIBLE, activity.getViewPager().getVisibility());
        // Assumes Paris was the current page before the detail page opened.
        assertEquals("Paris, France", title());
    }

    /**
     * Swipes to the page and lets the swipe settle, as the pager does at the end of a fling.
     */
    private static void settleOn(ViewPager pager, int position) {
        // Smooth scroll, as a fling would make; idleFor then advances the clock the scroller runs
        // on.
        pager.setCurrentItem(position, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The test draws nothing, so computeScroll is called directly to move the scroller to
        // where the advanced clock puts it.
        pager.computeScroll();
        pager.computeScroll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private int background(double lat, double lng) throws Exception {
        String icon = shownForecast(lat, lng).getAsJsonObject("currently").get("icon").getAsString();
        // getIdentifier returns 0 when no drawable has that name, and the comparison then fails.
        return activity.getResources().getIdentifier("bg_" + icon.replace('-', '_'), "drawable", activity.getPackageName());
    }

    /**
     * Runs the main looper for that long without advancing its clock, so work still under way
     * elsewhere (cache reads, network replies) can arrive.
     */
    private static void settle(long millis) throws InterruptedException {
        // Unlike idleFor, this waits on the wall clock, so replies from other threads can post to
        // the looper meanwhile.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void assertLastUnitFailed(AdView banner, int lastUnit) {
        // The unit id left on the banner is the last one it tried.
        assertEquals(activity.getString(lastUnit), banner.getAdUnitId());
        assertEquals(View.GONE, banner.getVisibility());
    }

    private int count(String request) {
        int count = 0;
        // Substring match over every request the server logged, in any order.
        for (String r : server.requests()) {
            if (r.contains(request)) {
                count++;
            }
        }
        return count;
    }

    private int forecastRequests(double lat, double lng) {
        // type=2 is the current-forecast request. Hourly requests use type=5, so they are not
        // counted here.
        return count("type=2&app_id=com.dordeto.weather.forecast.radar&request=https://api.forecast.io/forecast/PROXY_KEY/" + lat + "," + lng);
    }

    private static WeatherEntity cached(double lat, double lng) {
        // Returns null when nothing is saved for that key, as the error test checks.
        return ApplicationModules.getInstants().getWeatherData(context(), lat + "," + lng);
    }

    private static void ageCache(double lat, double lng, int minutes) {
        WeatherEntity stored = cached(lat, lng);
        // The updated time is set to now minus the given minutes; 16 minutes is 960000 ms. The L
        // keeps the product in long arithmetic.
        stored.setUpdatedTime(System.currentTimeMillis() - minutes * 60000L);
        ApplicationModules.getInstants().saveWeatherData(context(), lat + "," + lng, stored);
    }

    /**
     * The stand-in's forecast at the time of the one the page shows (read back from the cache).
     */
    private static JsonObject shownForecast(double lat, double lng) throws Exception {
        // Using the cached entry's current time makes the generator rebuild the same forecast. If
        // nothing is cached for the place, this throws.
        return forecast(lat, lng, cached(lat, lng).getCurrently().getTime(), false);
    }

    private static JsonObject forecast(double lat, double lng, long time, boolean dayOnly) throws Exception {
        // The generator is looked up by name and made accessible, so it does not need to be public
        // or visible to the test at compile time.
        Method forecast = Class.forName("weatherstub.Forecasts")
                .getDeclaredMethod("forecast", double.class, double.class, long.class, boolean.class);
        forecast.setAccessible(true);
        // The method is static, so it is invoked with a null receiver.
        return (JsonObject) forecast.invoke(null, lat, lng, time, dayOnly);
    }

    private static JsonObject hour(JsonObject forecast, int i) {
        return forecast.getAsJsonObject("hourly").getAsJsonArray("data").get(i).getAsJsonObject();
    }

    private static JsonObject day(JsonObject forecast, int i) {
        JsonArray days = forecast.getAsJsonObject("daily").getAsJsonArray("data");
        return days.get(i).getAsJsonObject();
    }

    private static double toCelsius(double fahrenheit) {
        // For example, 50°F gives (50 − 32) × 5 / 9 = 10.
        return (fahrenheit - 32) * 5 / 9;
    }

    private static long celsius(JsonObject point, String field) {
        // Math.round rounds halves up: 32.9°F is 0.5, which becomes 1.
        return Math.round(toCelsius(point.get(field).getAsDouble()));
    }

    private static long percent(JsonObject point) {
        // The probability runs from 0 to 1, so 0.5 gives 50, which shows as "50%".
        return Math.round(point.get("precipProbability").getAsDouble() * 100);
    }
}
