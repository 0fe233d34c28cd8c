/*
 * Drives the network and storage layers against the stub server. A shared NetworkCallback appends
 * to events and bodies. Each test sends requests, runs the main looper through waitFor until
 * enough bodies have arrived, then parses the JSON with WeatherUtils or Gson. The tests cover
 * forecast fetching and per-place caching, geocode search, refusal of fetches inside the 15- and
 * 30-minute freshness windows, response decoding with the key lookup, and preference type
 * conversion.
 */
package com.dordeto.weather.forecast.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dordeto.weather.forecast.radar.database.ApplicationModules;
import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.dordeto.weather.forecast.radar.models.location.Address;
import com.dordeto.weather.forecast.radar.models.location.ResultSearch;
import com.dordeto.weather.forecast.radar.models.weather.WeatherEntity;
import com.dordeto.weather.forecast.radar.network.NetworkCallback;
import com.dordeto.weather.forecast.radar.network.RequestType;
import com.dordeto.weather.forecast.radar.network.VolleyRequester;
import com.dordeto.weather.forecast.radar.network.WeatherFetcher;
import com.dordeto.weather.forecast.radar.network.WeatherUrls;
import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.google.gson.Gson;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The weather core: fetch through the proxy stand-in, parse, cache; geocode search; its rules. */
public class WeatherDataTest extends StubServerTest {
    /** What a NetworkCallback received, in order: "response:<type>" or "error:<type>:<code>". */
    private final List<String> events = new ArrayList<>();
    /**
     * Holds the raw response bodies in arrival order. Tests wait on its size, since each
     * successful response adds one entry.
     */
    private final List<String> bodies = new ArrayList<>();

    /**
     * An error adds only to events, so a test waiting on bodies times out when a request fails.
     */
    private final NetworkCallback callback = new NetworkCallback() {
        @Override
        public void onResponse(RequestType requestType, String responseData, String extraData) {
            events.add("response:" + requestType);
            bodies.add(responseData);
        }

        @Override
        public void onError(RequestType requestType, int errorCode, String errorMessage) {
            events.add("error:" + requestType + ":" + errorCode);
        }
    };

    @Test
    public void forecastsForTwoPlacesAreFetchedParsedAndCachedUnderTheirKeys() {
        WeatherFetcher fetcher = new WeatherFetcher(callback);
        // A last-fetch time of 0 is far outside the 30-minute window, so the fetch goes out. The
        // second request waits for the first reply, which keeps the bodies in Paris-then-Tokyo
        // order.
        fetcher.requestWeatherCached30Min(48.8566, 2.3522, 0);
        waitFor("Paris forecast", () -> bodies.size() == 1);
        fetcher.requestWeatherCached30Min(35.6762, 139.6503, 0);
        waitFor("Tokyo forecast", () -> bodies.size() == 2);

        WeatherEntity paris = WeatherUtils.parseWeather(bodies.get(0));
        WeatherEntity tokyo = WeatherUtils.parseWeather(bodies.get(1));
        assertEquals("48.8566", paris.getLatitude());
        // The test expects 48 hourly and 8 daily entries in the reply.
        assertEquals(48, paris.getHourly().getData().size());
        assertEquals(8, paris.getDaily().getData().size());
        assertNotEquals(paris.getTimezone(), tokyo.getTimezone());

        Address tokyoPlace = place("Tokyo, Japan", 35.6762, 139.6503);
        // The cache key is the latitude and longitude as text, joined by a comma.
        String key = ApplicationModules.getAddressId(tokyoPlace);
        assertEquals("35.6762,139.6503", key);
        ApplicationModules.getInstants().saveWeatherData(context(), key, tokyo);
        WeatherEntity cached = ApplicationModules.getInstants().getWeatherData(context(), key);
        // A delta of 0 asks the cached temperature to survive the save-and-read round trip
        // exactly.
        assertEquals(tokyo.getCurrently().getTemperature(), cached.getCurrently().getTemperature(), 0);
        // Only Tokyo was saved, so the Paris key has no entry and the read gives null instead of
        // another place's data.
        assertEquals(null, ApplicationModules.getInstants().getWeatherData(context(), "48.8566,2.3522"));
    }

    @Test
    public void searchByCityNameComesBackAsPlacesAndAnUnknownNameAsNone() {
        VolleyRequester requester = new VolleyRequester();
        requester.sendTypedRequestWithData(WeatherUrls.buildGeocodeUrl("Paris"), "SEARCH_ADDRESS", true,
                callback, RequestType.LOCATION_REQUEST, "Paris");
        waitFor("search", () -> bodies.size() == 1);
        // The reply is parsed with Gson into ResultSearch. The first result must be the city, with
        // its longitude exact to 1e-9.
        List<Address> found = new Gson().fromJson(bodies.get(0), ResultSearch.class).getResults();
        assertEquals("Paris, France", found.get(0).getFormatted_address());
        assertEquals(2.3522, found.get(0).getGeometry().getLocation().getLng(), 1e-9);

        requester.sendTypedRequestWithData(WeatherUrls.buildGeocodeUrl("Atlantis"), "SEARCH_ADDRESS", true,
                callback, RequestType.LOCATION_REQUEST, "Atlantis");
        waitFor("second search", () -> bodies.size() == 2);
        // An unknown name still arrives through onResponse, as an empty result list, and not
        // through onError.
        assertTrue(new Gson().fromJson(bodies.get(1), ResultSearch.class).getResults().isEmpty());
    }

    @Test
    public void fetchesInsideTheCacheWindowsReachNoServer() {
        WeatherFetcher fetcher = new WeatherFetcher(callback);
        long now = System.currentTimeMillis();
        // 14 and 29 minutes since the last fetch fall inside the 15- and 30-minute windows, so
        // both calls report error -101. The events are checked with no looper run in between, so
        // the refusal is delivered at once.
        fetcher.requestWeatherCached15Min(48.8566, 2.3522, now - 14 * 60 * 1000);
        fetcher.requestWeatherCached30Min(48.8566, 2.3522, now - 29 * 60 * 1000);
        assertEquals(List.of("error:WEATHER_REQUEST:-101", "error:WEATHER_REQUEST:-101"), events);

        // 16 and 31 minutes are past the windows, so each of these calls fetches. The server
        // seeing exactly 2 requests confirms that the two refused calls sent none.
        fetcher.requestWeatherCached15Min(48.8566, 2.3522, now - 16 * 60 * 1000);
        waitFor("a fetch past 15 minutes", () -> bodies.size() == 1);
        fetcher.requestWeatherCached30Min(48.8566, 2.3522, now - 31 * 60 * 1000);
        waitFor("a fetch past 30 minutes", () -> bodies.size() == 2);
        assertEquals(2, server.requests().size());
    }

    @Test
    public void proxyCodecPassesPlainJsonAndDecodesTheStandInsAnswer() {
        // trim removes the leading space, so the input is plain JSON and must come back unchanged.
        // A null input gives null.
        assertEquals("{\"a\":1}", WeatherUtils.decodeResponse(" {\"a\":1}".trim()));
        assertEquals(null, WeatherUtils.decodeResponse(null));
        new VolleyRequester().sendGetRequest(WeatherUrls.buildIpLookupUrl(), "KEY", true,
                (isSuccess, result) -> bodies.add(String.valueOf(result)));
        waitFor("key", () -> bodies.size() == 1);
        // The key must be 32 lowercase hex characters. The first request the server saw must start
        // with these form fields before the request payload.
        assertTrue(bodies.get(0).matches("[0-9a-f]{32}"));
        assertTrue(server.requests().get(0).startsWith("version=1&type=1&app_id=com.dordeto.weather.forecast.radar&request="));
    }

    @Test
    public void preferencesReadBackWhateverTypeTheyWereWrittenAs() {
        PreferenceHelper preferences = new PreferenceHelper();
        // A value written as the string "true" reads back as boolean true, and a boolean written
        // reads back as the string "true". A missing key reads as false.
        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", context());
        preferences.saveBooleanSPR("KEY_LOCK_SCREEN", true, context());
        assertTrue(preferences.getBooleanSPR("KEY_DAILY_NOTIFICATION", context()));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_LOCK_SCREEN", context()));
        assertEquals(false, preferences.getBooleanSPR("KEY_MISSING", context()));
        assertNotNull(PreferenceHelper.getApiKeyFindLocation(context()));
    }
}
