/*
 * Tests the radar screen under Robolectric, with every WebView shadowed by RecordingWebView so
 * that each page URL and script it is given can be compared in order. openRadar reaches the screen
 * the way a user does, through the home screen's drawer, and loaded reads the recorder of the
 * screen's WebView. The first test stores a place, units and a radar type before MainActivity is
 * built, because the first page URL is built from them. It then checks the scripts sent for a
 * layer change and a reload, and the URL built on a second open. The second test calls
 * OverlayHelper's mapping functions directly.
 */
package com.dordeto.weather.forecast.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordeto.weather.forecast.radar.activities.radar.RadarActivity;
import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.dordeto.weather.forecast.radar.pro.R;
import com.dordeto.weather.forecast.radar.utils.overlay.OverlayHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The radar screen: opened from the drawer for the page's place, it loads the radar page
 * with the place, the stored overlay and the units set, and changes the layer through the page's
 * JavaScript.
 */
@Config(shadows = RadarTest.RecordingWebView.class)
public class RadarTest extends StubServerTest {

    /** Keeps every URL and script a WebView was given, in order. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * One list per shadow, and so per WebView; the test clears it to compare only what the
         * next action sends.
         */
        final List<String> loaded = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            // Recorded first, then passed on so that ShadowWebView's own handling of the load
            // still runs.
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    private static final String PAGE = "http://weather-maps.example/en/radar-mobile";

    /** Opens the radar from the home screen's drawer, as the user does. */
    private static RadarActivity openRadar(MainActivity main) {
        // The drawer click can start more than one activity, so queued intents are drained until
        // the radar one; if none matches, getNextStartedActivity returns null and the test fails
        // on the null intent.
        main.findViewById(R.id.llWeatherRadar).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        while (!intent.getComponent().getClassName().equals(RadarActivity.class.getName())) {
            intent = shadowOf(main).getNextStartedActivity();
        }
        // Built from the captured intent, so the activity sees whatever the drawer put into it.
        return Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
    }

    /** What the radar screen's WebView was given. */
    private static List<String> loaded(RadarActivity radar) {
        // The cast holds only because the class-level Config installs RecordingWebView as the
        // WebView shadow.
        return ((RecordingWebView) Shadow.extract(radar.findViewById(R.id.web_view_radar))).loaded;
    }

    private static String title(RadarActivity radar) {
        return ((TextView) radar.findViewById(R.id.tv_type_radar)).getText().toString();
    }

    @Test
    public void radarShowsThePlaceAndChangesLayer() {
        // Stored before MainActivity is built so the first URL reflects them: wind unit 1 gives
        // mph, and with the wind overlay only the wind metric is added to the URL.
        savePlaces(place("Lyon, France", 45.75, 4.85));
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 1, context());
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context());
        PreferenceHelper.setRadarType(context(), "wind");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        RadarActivity radar = openRadar(main);
        assertEquals(Arrays.asList(PAGE + "?lat=45.75&lng=4.85&overlay=wind&metricWind=mph"),
                loaded(radar));
        assertEquals("Wind", title(radar));

        radar.findViewById(R.id.iv_drop_menu).performClick();
        RecyclerView menu = radar.findViewById(R.id.rv_drop_menu);
        // Item 3 of the six is the temperature entry, as the assertions below show.
        waitFor("menu items", () -> menu.getChildCount() == 6);
        // Cleared so that only the layer switch's scripts are compared.
        loaded(radar).clear();
        menu.getChildAt(3).findViewById(R.id.view_type_radar_item).performClick();
        assertEquals("temp", PreferenceHelper.getRadarType(context()));
        assertEquals("Temperature", title(radar));
        assertEquals(Arrays.asList("javascript:W.store.set('overlay', 'temp')",
                "javascript:W.overlays.temp.setMetric('°F')"), loaded(radar));

        // The condition is already true; the call stands as a gap between clicks, labelled as a
        // debounce.
        waitFor("click debounce", () -> true);
        loaded(radar).clear();
        // Reload first recentres the map on the stored place, then sends the overlay and its
        // metric again.
        radar.findViewById(R.id.btn_radar_reload).performClick();
        assertEquals(Arrays.asList("javascript:W.maps.setView([45.75,4.85])",
                "javascript:W.store.set('overlay', 'temp')",
                "javascript:W.overlays.temp.setMetric('°F')"), loaded(radar));

        waitFor("click debounce", () -> true);
        radar.findViewById(R.id.btn_back_radar).performClick();
        assertTrue(radar.isFinishing());

        RadarActivity again = openRadar(main);
        // The second open builds a fresh URL from the stored type temp; only the temperature
        // metric is added, with °F percent-encoded as UTF-8.
        assertEquals(Arrays.asList(PAGE + "?lat=45.75&lng=4.85&overlay=temp&metricTemp=%C2%B0F"),
                loaded(again));
        assertEquals("Temperature", title(again));
    }

    /** The units part of the page URL for the four overlays that have units, in the settings' units. */
    private static String unitQueries() {
        // Each call gives either an "&metric…=" part or an empty string, joined in the order temp,
        // wind, rain, pressure.
        return OverlayHelper.metricQuery(context(), "temp") + OverlayHelper.metricQuery(context(), "wind")
                + OverlayHelper.metricQuery(context(), "rain") + OverlayHelper.metricQuery(context(), "pressure");
    }

    @Test
    public void overlayAndMetricFollowTheUnitsSet() {
        // Nothing stored yet, or a type the page does not know: the radar overlay, without units.
        assertEquals("radar", OverlayHelper.toOverlayParam(""));
        assertEquals("radar", OverlayHelper.toOverlayParam("snow"));
        assertEquals("", OverlayHelper.metricQuery(context(), ""));
        assertEquals("", OverlayHelper.metricQuery(context(), "clouds"));
        assertEquals("Radar", OverlayHelper.overlayTitle(context(), ""));

        // With no unit settings stored, the defaults are °C, km/h, mm and hPa.
        assertEquals("&metricTemp=%C2%B0C&metricWind=km%2Fh&metricRain=mm&metricPressure=hPa", unitQueries());
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context());
        // Worked mapping: wind unit 2 is m/s, precipitation 1 is in, and pressure 0 is mmHg.
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 2, context());
        PreferenceHelper.saveIntSPR("key_precipitation_unit", 1, context());
        PreferenceHelper.saveIntSPR("key_pressure_unit", 0, context());
        assertEquals("&metricTemp=%C2%B0F&metricWind=m%2Fs&metricRain=in&metricPressure=mmHg", unitQueries());
        // The page has no atm, so it keeps its own pressure units; mbar is shown as hPa.
        PreferenceHelper.saveIntSPR("key_pressure_unit", 2, context());
        assertEquals("", OverlayHelper.metricValue(context(), "pressure"));
        PreferenceHelper.saveIntSPR("key_pressure_unit", 3, context());
        assertEquals("hPa", OverlayHelper.metricValue(context(), "pressure"));
    }
}
