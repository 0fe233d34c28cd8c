/*
 * Checks the conversion and formatting helpers with fixed inputs: imperial-to-metric units,
 * compass names for wind bearings, and clock times formatted with a given zone offset and the
 * 12/24-hour setting.
 */
package com.dordeto.weather.forecast.radar;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.dordeto.weather.forecast.radar.utils.DateFormatter;
import com.dordeto.weather.forecast.radar.utils.WeatherUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The unit and time rules every screen shows its values through. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void imperialValuesConvertToTheUnitsTheUserChose() {
        // 212 °F is 100 °C. At -40 the two scales meet, so the result equals the input.
        assertEquals(100, WeatherUtils.toCelsius(212), 1e-9);
        assertEquals(-40, WeatherUtils.toCelsius(-40), 1e-9);
        // One mile is 1.609344 km, so 10 mph is 16.09344 km/h, and that divided by 3.6 is 4.4704
        // m/s.
        assertEquals(16.09344, WeatherUtils.mphToKmh(10), 1e-9);
        assertEquals(4.4704, WeatherUtils.mphToMps(10), 1e-9);
        assertEquals(25.4, WeatherUtils.inchToMm(1), 1e-9);
        // 1013.25 hPa is one standard atmosphere, or 760 mmHg. The tolerance is looser here than
        // for the conversions above.
        assertEquals(760, WeatherUtils.hpaToMmHg(1013.25), 0.01);
        assertEquals(1, WeatherUtils.hpaToAtm(1013.25), 0.01);
        // A bearing of 359° falls in the north sector, so the sectors wrap around at 360°.
        assertEquals("N", WeatherUtils.getWindDirection(359, context));
        assertEquals("E", WeatherUtils.getWindDirection(90, context));
        assertEquals("SW", WeatherUtils.getWindDirection(225, context));
    }

    @Test
    public void timesAreThePlacesWallClockWhateverTheDeviceZone() {
        // This is noon UTC. The offset passed in decides the wall clock, not the device zone: +9 h
        // gives 21:00 and -5.5 h gives 06:30.
        long noonUtc = 12 * 3600 * 1000L;
        assertEquals("21:00", DateFormatter.format(noonUtc, 9 * 3600 * 1000, "HH:mm"));
        assertEquals("06:30", DateFormatter.format(noonUtc, (int) (-5.5 * 3600 * 1000), "HH:mm"));
        // The 12-hour flag is stored as the string "true". Setting it back to "false" shows the
        // same instant switching to the 24-hour form.
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", context);
        assertEquals("09:00 PM", DateFormatter.formatTime(noonUtc, 9 * 3600 * 1000, context));
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);
        assertEquals("21:00", DateFormatter.formatTime(noonUtc, 9 * 3600 * 1000, context));
    }
}
