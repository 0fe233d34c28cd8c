package com.dordeto.weather.forecast.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.daimajia.swipe.SwipeLayout;
import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.dordeto.weather.forecast.radar.models.weather.Currently;
import com.dordeto.weather.forecast.radar.models.weather.DataDay;
import com.dordeto.weather.forecast.radar.models.weather.WeatherEntity;
import com.dordeto.weather.forecast.radar.pro.R;
import com.dordeto.weather.forecast.radar.service.AlarmService;
import com.dordeto.weather.forecast.radar.service.LockScreen;
import com.dordeto.weather.forecast.radar.service.ServiceLockScreen;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The lock-screen weather: switched on in the app, it shows the first place's weather in an
 * overlay window each time the screen comes on, until it is unlocked, swiped away or switched off.
 */
public class LockScreenTest extends StubServerTest {

    @Before
    public void placeAndOverlayPermission() {
        savePlaces(place("Lyon, France", 45.75, 4.85));
        ShadowSettings.setCanDrawOverlays(true);
    }

    private static Application app() {
        return (Application) context();
    }

    private static WeatherEntity savedWeather() {
        String json = PreferenceHelper.getStringKey("KEY_ADD_DATABASE_WEATHER", context());
        return json == null ? null : new Gson().fromJson(json, WeatherEntity.class);
    }

    /** The next started service of the class, skipping the others the app started. */
    private static Intent nextStarted(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** The screen comes on; the lock screen the receiver starts, if any, is run. */
    private static boolean screenOn() {
        context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitFor("the screen-on broadcast", () -> true);
        Intent lock = nextStarted(LockScreen.class);
        if (lock != null) {
            Robolectric.buildService(LockScreen.class, lock).create().startCommand(0, 1);
        }
        return lock != null;
    }

    /** The lock screen's window, or null when none is shown. */
    private static View lockWindow() {
        WindowManager windowManager = (WindowManager) context().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view.getId() == R.id.view_main_lock_screen) {
                return view;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A °F value as the lock screen shows it in °C: rounded, 1 to 9 with a leading zero. */
    private static String celsius(double fahrenheit) {
        long c = Math.round((fahrenheit - 32) * 5 / 9);
        return (c > 0 && c < 10 ? "0" : "") + c;
    }

    private static void touch(View view, int action, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                action, x, view.getHeight() / 2f, 0));
    }

    @Test
    public void lockScreenShowsTheFirstPlaceWhenTheScreenComesOn() {
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context());
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 2, context());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the place's weather", () -> savedWeather() != null);

        // Switched on from the drawer; it stays on when the app is opened again.
        main.findViewById(R.id.tg_lock_screen).performClick();
        assertNotNull(nextStarted(ServiceLockScreen.class));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(nextStarted(ServiceLockScreen.class));
        Robolectric.buildService(ServiceLockScreen.class).create().startCommand(0, 1);

        screenOn();
        View lock = lockWindow();
        // The weather the home page saved last, which the overlay reads when it opens.
        WeatherEntity weather = savedWeather();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) lock.getLayoutParams()).type);
        Currently now = weather.getCurrently();
        DataDay today = weather.getDaily().getData().get(0);
        assertEquals("Lyon, France", text(lock, R.id.tv_address_lock));
        assertEquals(now.getSummary(), text(lock, R.id.tv_summary_lock));
        assertEquals(celsius(now.getTemperature()), text(lock, R.id.tv_temperature_lock));
        assertEquals("Max: " + Math.round((today.getTemperatureMax() - 32) * 5 / 9)
                + "Min: " + Math.round((today.getTemperatureMin() - 32) * 5 / 9),
                text(lock, R.id.tv_temperature_min_lock) + text(lock, R.id.tv_temperature_max_lock));
        assertEquals(Math.round(now.getWindSpeed() * 0.44704) + " m/s", text(lock, R.id.tv_wind_speed));
        assertEquals(String.valueOf(Math.round((now.getDewPoint() - 32) * 5 / 9)), text(lock, R.id.tvDewPointLock));
        assertFalse(((SwipeRefreshLayout) lock.findViewById(R.id.swipe_refresh_lock_screen)).isRefreshing());

        // The second page lists the coming days.
        ((ViewPager) lock.findViewById(R.id.viewpager_lock_screen)).setCurrentItem(1, false);
        waitFor("the second page", () -> true);
        RecyclerView days = lock.findViewById(R.id.rv_day_lock_details);
        assertEquals(weather.getDaily().getData().size(), days.getAdapter().getItemCount());
        DataDay tomorrow = weather.getDaily().getData().get(1);
        assertTrue(shownTexts(days.getChildAt(1)).endsWith(
                "\n" + celsius(tomorrow.getTemperatureMax()) + "\n" + celsius(tomorrow.getTemperatureMin()) + "\n"));

        // Sliding the unlock bar to its end closes it.
        View unlockBar = lock.findViewById(R.id.iv_unlock);
        touch(unlockBar, MotionEvent.ACTION_DOWN, unlockBar.getHeight() / 2f);
        touch(unlockBar, MotionEvent.ACTION_MOVE, unlockBar.getWidth());
        assertNull(lockWindow());

        // Next time it is swiped away.
        screenOn();
        ((SwipeLayout) lockWindow()).open(false);
        assertNull(lockWindow());

        // Switched off from its own menu, Done closes it and the drawer shows it off. The daily
        // notifications switched on there in the evening first go off tomorrow.
        screenOn();
        lockWindow().findViewById(R.id.iv_setting_lock).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        clockAt(19, 0);
        ((ToggleButton) menu.findViewById(R.id.tg_notifi_screen_menu)).performClick();
        assertEquals(3, alarms(AlarmService.class).size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(AlarmService.class)) {
            assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        }
        ((ToggleButton) menu.findViewById(R.id.tg_lock_screen_menu)).performClick();
        assertNotNull(shadowOf(app()).getNextStoppedService());
        menu.findViewById(R.id.tvDoneLock).performClick();
        waitFor("the unlock broadcast", () -> true);
        assertNull(lockWindow());
        assertFalse(((ToggleButton) main.findViewById(R.id.tg_lock_screen)).isChecked());
        assertFalse(screenOn());
    }

    @Test
    public void withoutOverlayPermissionNothingIsDrawn() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tg_lock_screen).performClick();
        boolean asked = false;
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            asked |= Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(started.getAction());
        }
        assertTrue(asked);
        assertFalse(new PreferenceHelper().getBooleanSPR("KEY_LOCK_SCREEN", context()));
        assertNull(nextStarted(ServiceLockScreen.class));

        // Switched on while the permission was there, then the permission was withdrawn.
        new PreferenceHelper().saveBooleanSPR("KEY_LOCK_SCREEN", true, context());
        Robolectric.buildService(ServiceLockScreen.class).create().startCommand(0, 1);
        assertFalse(screenOn());
    }

    @Test
    public void duringACallNothingShowsAfterwardsTheWeatherIsFetched() {
        new PreferenceHelper().saveBooleanSPR("KEY_LOCK_SCREEN", true, context());
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        Robolectric.buildService(ServiceLockScreen.class).create().startCommand(0, 1);

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(screenOn());

        // After the call it shows, and with no weather saved yet it fetches the first place's.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(screenOn());
        waitFor("the fetched weather", () -> text(lockWindow(), R.id.tv_summary_lock).length() > 0);
        assertFalse(((SwipeRefreshLayout) lockWindow().findViewById(R.id.swipe_refresh_lock_screen)).isRefreshing());
    }
}
