/*
 * Gives the Robolectric tests a shared setup and a set of helpers. Before each test a new
 * WeatherStubServer is started and its base URL is put in the "weather.server" system property.
 * After each test the server is stopped, the property is cleared and the saved default time zone
 * is restored. The helpers run the main looper until a condition holds, hand work straight to a
 * JobIntentService, save places the way the app does, find the alarms aimed at a service, read the
 * texts a view tree shows, and move the wall clock by swapping the default zone.
 */
package com.dordeto.weather.forecast.radar;

import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.dordeto.weather.forecast.radar.database.Preference;
import com.dordeto.weather.forecast.radar.models.location.Address;
import com.dordeto.weather.forecast.radar.models.location.Geometry;
import com.dordeto.weather.forecast.radar.models.location.Location;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import weatherstub.WeatherStubServer;

/**
 * Base of the tests that run the app against the proxy and ipfind stand-in: it starts the
 * stand-in on 127.0.0.1 for each test and points the app's "weather.server" setting at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubServerTest {
    protected WeatherStubServer server;
    /**
     * The default zone found before the test. clockAt replaces the default, so stopServer puts
     * this one back and later tests see the real zone.
     */
    private TimeZone zone;

    @Before
    public void startServer() throws Exception {
        zone = TimeZone.getDefault();
        server = new WeatherStubServer(0, "Paris");
        server.start();
        // Set only after start, so the property always names a running server. A test that
        // replaces the server must set it again.
        System.setProperty("weather.server", server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("weather.server");
        TimeZone.setDefault(zone);
    }

    /** Makes the wall clock read hour:minute, through the default time zone. */
    protected static void clockAt(int hour, int minute) {
        long day = 24 * 3600 * 1000L;
        long wanted = (hour * 60 + minute) * 60 * 1000L;
        // Picks the offset in the range -12 h to +12 h that turns UTC time of day into the wanted
        // time. For example, at 23:00 UTC with 01:00 wanted: 3 600 000 - 82 800 000 + 43 200 000 =
        // -36 000 000, floorMod gives 50 400 000, and minus 43 200 000 the offset is +2 h. The
        // largest value, 12 h, still fits in an int.
        long offset = Math.floorMod(wanted - Math.floorMod(System.currentTimeMillis(), day) + day / 2, day) - day / 2;
        // The zone has a fixed offset and no daylight saving. The clock is not frozen; it keeps
        // running from hour:minute.
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "clock"));
    }

    protected static AlarmManager alarmManager() {
        return (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
    }

    /** The alarms set for the service. */
    protected static List<ShadowAlarmManager.ScheduledAlarm> alarms(Class<?> service) {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        // An alarm counts only when its PendingIntent holds an explicit intent for exactly this
        // class. An intent without a component is skipped.
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf(alarmManager()).getScheduledAlarms()) {
            Intent intent = Shadows.shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                found.add(alarm);
            }
        }
        return found;
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, letting network replies arrive, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling runs everything posted to the main looper so far, which is where replies from
            // other threads are delivered. The condition is checked only after that.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is 15 seconds of real time. Each round idles and checks again before
            // this assert, so a reply that lands just before the deadline still passes.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Gives the work to the service, as the job scheduler does. */
    protected static void handleWork(JobIntentService service, Intent work) throws Exception {
        // Reflection is needed because onHandleWork is protected. getDeclaredMethod looks only in
        // the service's own class, so the service must override the method itself. An exception
        // thrown inside it comes back wrapped in InvocationTargetException.
        Method onHandleWork = service.getClass().getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(service, work);
    }

    /** A place as the search screen saves it. */
    protected static Address place(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    protected static void savePlaces(Address... places) {
        // Makes one call per place, in argument order, so the first argument becomes the first
        // saved place.
        for (Address place : places) {
            Preference.addDataBase(context(), place);
        }
    }

    /** The texts of the shown TextViews under the view, in layout order. */
    protected static String shownTexts(View view) {
        StringBuilder texts = new StringBuilder();
        collectTexts(view, texts);
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // isShown also needs every ancestor to be visible, so text in a hidden branch is left out.
        // An empty text adds nothing, not even a newline.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        // Walks depth-first, parent before children and children by index, so the output follows
        // layout order. A view that is not a ViewGroup ends the recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
