/*
 * Drives the app under Robolectric from the launcher onward: SettingActivity either shows the
 * first-run setup or, once KEY_REMEMBER is stored, forwards at once to MainActivity. The tests
 * then work MainActivity's drawer, back key and start-up prompts, and check stored preferences,
 * scheduled alarms, started intents and shown dialogs. All timing goes through idle, which
 * advances the main looper's clock and runs what falls due, so delays such as the splash or a
 * dropdown are passed by choosing how many milliseconds to idle. State carries between steps in
 * stored preferences and in the shadows' queues of started activities and shown dialogs, so
 * helpers clear or snapshot those queues before acting.
 */
package com.dordeto.weather.forecast.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.chanel.lib.RateDialogActivity;
import com.chanel.lib.RateDialogState;
import com.dordeto.weather.forecast.radar.activities.MyLocationActivity;
import com.dordeto.weather.forecast.radar.activities.SettingActivity;
import com.dordeto.weather.forecast.radar.adapter.LocationPagerAdapter;
import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.dordeto.weather.forecast.radar.fragments.NavigationDrawerFragment;
import com.dordeto.weather.forecast.radar.network.BaseApplication;
import com.dordeto.weather.forecast.radar.pro.R;
import com.dordeto.weather.forecast.radar.receiver.ClockReceiver;
import com.dordeto.weather.forecast.radar.service.AlarmService;
import com.dordeto.weather.forecast.radar.service.NotificationService;
import com.dordeto.weather.forecast.radar.widgets.WidgetProvider;
import com.utility.SharedPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * App start, the first-run setup and the launch routing, unit changes reaching the open screens,
 * the drawer's actions, back and exit, and the pro-version prompt.
 */
public class SetupAndDrawerTest extends StubServerTest {

    /**
     * The application id expected inside the store and share links the drawer builds.
     */
    private static final String PACKAGE = "com.dordeto.weather.forecast.radar.pro";

    // The Application from the manifest registers the clock receiver, which redraws placed
    // widgets on each tick; the foreground flag is off until MainActivity shows, then follows it.
    // Its own sandbox (instrumentedPackages) loads the app's classes afresh, as a new process does.
    @Test
    @Config(instrumentedPackages = "com.dordeto.weather.forecast.radar.network")
    public void appStartSetsUpTheClockAndTheForegroundFlag() {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's Application is the one BaseApplication hands out, and the foreground flag
        // stays off until an activity is shown.
        assertSame(app, BaseApplication.getInstance());
        assertFalse("nothing shown yet", BaseApplication.isForeground());

        // Widget id 7 bound to WidgetProvider gives the tick handler a placed widget, and so the
        // update broadcast checked below an id to carry.
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(7, new ComponentName(app, WidgetProvider.class));
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(r ->
                r.broadcastReceiver instanceof ClockReceiver && r.intentFilter.hasAction(Intent.ACTION_TIME_TICK)));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // The broadcast is delivered on the main looper, so idle(0) lets the receiver run before
        // the check.
        idle(0);
        // The check passes if any sent broadcast has the update action, targets WidgetProvider and
        // carries exactly the id array {7}.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())
                        && WidgetProvider.class.getName().equals(i.getComponent().getClassName())
                        && Arrays.equals(new int[]{7}, i.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))));

        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(BaseApplication.isForeground());
        // Pausing and resuming the home screen turns the flag off and back on.
        home.pause();
        assertFalse(BaseApplication.isForeground());
        home.resume();
        assertTrue(BaseApplication.isForeground());
    }

    // The first run shows the setup; every choice is changed, Done stores them, schedules the
    // notifications asked for and opens MainActivity, which then shows the chosen units.
    @Test
    public void firstRunSetupStoresTheChoicesAndOpensHome() {
        // Overlay permission is granted up front, so the lock-screen toggle below stays on without
        // a permission round trip.
        ShadowSettings.setCanDrawOverlays(true);
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // Built with the launcher's intent, as when the app is opened from the home screen.
        SettingActivity setup = Robolectric.buildActivity(SettingActivity.class, launcher).setup().get();

        // Stored as checked below: F and 12 hour as "true", m/s as wind unit 2, in as
        // precipitation unit 1, and mbar as pressure unit 3.
        pick(setup, R.id.layout_temp_setting, "F");
        pick(setup, R.id.layout_time_setting, "12 hour");
        pick(setup, R.id.layout_wind_speed_setting_setting, "m/s");
        pick(setup, R.id.layout_precipitation_setting_setting, "in");
        pick(setup, R.id.layout_pressure_setting, "mbar");
        // The lock-screen, daily-notification and ongoing-notification toggles, matched by the
        // three stored booleans below.
        setup.findViewById(R.id.tgLock_settings).performClick();
        setup.findViewById(R.id.tgNotifi_settings).performClick();
        setup.findViewById(R.id.tg_notifi_second_settings).performClick();
        setup.findViewById(R.id.tvDone).performClick();

        assertEquals("true", PreferenceHelper.getStringKey("KEY_REMEMBER", context()));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context()));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context()));
        assertEquals(2, PreferenceHelper.getIntSPR("key_wind_speed_unit", context()));
        assertEquals(1, PreferenceHelper.getIntSPR("key_precipitation_unit", context()));
        assertEquals(3, PreferenceHelper.getIntSPR("key_pressure_unit", context()));
        PreferenceHelper prefs = new PreferenceHelper();
        assertTrue(prefs.getBooleanSPR("KEY_LOCK_SCREEN", context()));
        assertTrue(prefs.getBooleanSPR("KEY_DAILY_NOTIFICATION", context()));
        assertTrue(prefs.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context()));
        // alarmTargets removes duplicates and sorts, so this checks the two services have alarms
        // regardless of how many each has.
        assertEquals(Arrays.asList(AlarmService.class.getName(), NotificationService.class.getName()), alarmTargets());
        assertTrue(setup.isFinishing());
        Intent next = shadowOf(setup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // The place is stored after setup but before MainActivity is built, so the home page has
        // weather to show.
        savePlaces(place("Lyon", 45.76, 4.84));
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        View page = waitForHomePage(home);
        assertTrue(text(page, R.id.current_temp_unit_symbol), text(page, R.id.current_temp_unit_symbol).endsWith("F"));
        assertTrue(text(page, R.id.tvWindSpeed), text(page, R.id.tvWindSpeed).endsWith(" m/s"));
        assertTrue(text(page, R.id.tvPressure), text(page, R.id.tvPressure).endsWith(" mbar"));
        // Two-digit hour and minute followed by a space and a marker word, the 12-hour format
        // chosen above.
        assertTrue(text(page, R.id.tvSunrise), text(page, R.id.tvSunrise).matches("\\d\\d:\\d\\d \\S+"));
        View drawer = drawer(home).getView();
        // The drawer's toggles reflect the notification choices made in setup.
        assertTrue(((ToggleButton) drawer.findViewById(R.id.tg_alarm)).isChecked());
        assertTrue(((ToggleButton) drawer.findViewById(R.id.tg_notifi_ongoing)).isChecked());
    }

    // Once set up, the launcher (and a widget tap, with its place) goes straight to
    // MainActivity; the unit-settings entry still shows the units, without the other sections.
    @Test
    public void rememberedLaunchGoesStraightToHome() {
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context());
        // The widget's "lat,lng" extra must reach MainActivity unchanged, together with a
        // KEY_HAS_WIDGET flag set to true.
        Intent widgetTap = new Intent(context(), SettingActivity.class).putExtra("KEY_LOCATION_WIDGET", "45.76,4.84");
        SettingActivity launch = Robolectric.buildActivity(SettingActivity.class, widgetTap).setup().get();

        assertTrue(launch.isFinishing());
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("45.76,4.84", next.getStringExtra("KEY_LOCATION_WIDGET"));
        assertTrue(next.getBooleanExtra("KEY_HAS_WIDGET", false));

        // With key_resetting_unit the screen stays open and starts nothing, and shows the unit
        // rows but not the lock-screen section.
        Intent units = new Intent(context(), SettingActivity.class).putExtra("key_resetting_unit", true);
        SettingActivity unitSettings = Robolectric.buildActivity(SettingActivity.class, units).setup().get();
        assertFalse(unitSettings.isFinishing());
        assertNull(shadowOf(unitSettings).getNextStartedActivity());
        assertEquals(View.GONE, unitSettings.findViewById(R.id.ll_lockscreen).getVisibility());
        assertEquals(View.VISIBLE, unitSettings.findViewById(R.id.layout_temp_setting).getVisibility());
    }

    // The lock screen asked for without the overlay permission is undone when the
    // permission screen comes back without it; with notifications blocked, Done schedules
    // nothing and says why.
    @Test
    public void setupWithoutPermissionsStoresThemOff() {
        // Notifications are blocked at the system level before setup opens.
        shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        SettingActivity setup = Robolectric.buildActivity(SettingActivity.class).setup().get();

        ToggleButton lock = setup.findViewById(R.id.tgLock_settings);
        lock.performClick();
        // Turning the lock screen on starts the overlay-permission screen for a result; answering
        // RESULT_CANCELED stands for coming back without the permission, which turns the toggle
        // off again.
        Intent request = shadowOf(setup).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        shadowOf(setup).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertFalse(lock.isChecked());

        setup.findViewById(R.id.tgNotifi_settings).performClick();
        setup.findViewById(R.id.tvDone).performClick();
        // The default true is passed so that only a stored false passes.
        assertFalse(new PreferenceHelper().getBooleanSPR("KEY_LOCK_SCREEN", context(), true));
        // With notifications blocked, Done schedules no alarm, shows the enable-notification toast
        // and still opens MainActivity.
        assertTrue(alarmTargets().isEmpty());
        assertEquals(context().getString(R.string.txt_enable_notification), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    }

    // Units and time format changed in the drawer, and then on the unit-settings screen the
    // drawer opens, reach the open home page and the drawer itself; that screen's Done returns to
    // the open home page.
    @Test
    public void unitChangesReachTheOpenHomePageAndTheDrawer() {
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context());
        savePlaces(place("Lyon", 45.76, 4.84));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = waitForHomePage(home);
        View drawer = drawer(home).getView();
        // The Celsius value is kept to compare against the converted value and the value restored
        // later.
        int celsius = Integer.parseInt(text(page, R.id.tvTemperature));
        assertEquals("°C", text(page, R.id.current_temp_unit_symbol));
        assertTrue(text(page, R.id.tv_sunrise_top), text(page, R.id.tv_sunrise_top).matches("\\d\\d:\\d\\d"));

        drawer.findViewById(R.id.tgTemperature).performClick();
        // The time-format toggle switches to 12-hour, shown by the marker word added to the
        // sunrise time.
        drawer.findViewById(R.id.tg_time_format_menu).performClick();
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context()));
        assertEquals("°F", text(page, R.id.current_temp_unit_symbol));
        // Converted from the value shown in Celsius, with a tolerance of 1 for rounding: for
        // example, 20 °C gives round(20 × 1.8 + 32) = 68, and 67 to 69 pass.
        assertEquals(Math.round(celsius * 1.8 + 32), Integer.parseInt(text(page, R.id.tvTemperature)), 1);
        assertTrue(text(page, R.id.tv_sunrise_top), text(page, R.id.tv_sunrise_top).matches("\\d\\d:\\d\\d \\S+"));

        // The drawer's unit-settings row starts SettingActivity with key_resetting_unit set.
        drawer.findViewById(R.id.ll_unit_settings).performClick();
        Intent units = shadowOf(home).getNextStartedActivity();
        assertTrue(units.getBooleanExtra("key_resetting_unit", false));
        SettingActivity unitSettings = Robolectric.buildActivity(SettingActivity.class, units).setup().get();
        pick(unitSettings, R.id.layout_temp_setting, "C");
        pick(unitSettings, R.id.layout_wind_speed_setting_setting, "m/s");
        // The settings screen's own IP lookup lets MainActivity's arrive and rebuild the pages.
        page = waitForHomePage(home);
        // The picks alone leave the home page in °F; they reach it only when Done is pressed.
        assertEquals("°F", text(page, R.id.current_temp_unit_symbol));
        unitSettings.findViewById(R.id.tvDone).performClick();
        // Done returns through an intent carrying both flags; the mask checks those two bits and
        // ignores any others.
        int backToHome = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(backToHome, shadowOf(unitSettings).getNextStartedActivity().getFlags() & backToHome);

        // After Done the page is back in °C with the starting value, wind shows m/s, the drawer's
        // temperature toggle is off and the 12-hour toggle is kept.
        assertEquals("°C", text(page, R.id.current_temp_unit_symbol));
        assertEquals(celsius, Integer.parseInt(text(page, R.id.tvTemperature)));
        assertTrue(text(page, R.id.tvWindSpeed), text(page, R.id.tvWindSpeed).endsWith(" m/s"));
        assertFalse(((ToggleButton) drawer.findViewById(R.id.tgTemperature)).isChecked());
        assertTrue(((ToggleButton) drawer.findViewById(R.id.tg_time_format_menu)).isChecked());
    }

    // Each drawer row starts its screen or intent with the app's text and addresses; the
    // version row shows the version.
    @Test
    public void drawerActionsStartTheirIntents() {
        // Two places are stored; the Home row is checked by moving the pager from item 2 back to
        // item 1.
        savePlaces(place("Lyon", 45.76, 4.84), place("Nice", 43.70, 7.27));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        View drawer = drawer(home).getView();
        assertEquals("Version 1.0", text(drawer, R.id.tv_version));

        // click clears the queue first, so the intent returned is the one this row started; share
        // and feedback are wrapped, with the actual intent under EXTRA_INTENT.
        Intent share = click(drawer, R.id.llShare).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + PACKAGE, share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("market://details?id=" + PACKAGE, click(drawer, R.id.llRate).getDataString());
        assertEquals("market://search?q=pub:dordeto", click(drawer, R.id.llMoreApp).getDataString());
        assertEquals("http://apps.example/weather-forecast/privacy-policy/en", click(drawer, R.id.ll_website).getDataString());
        Intent feedback = click(drawer, R.id.llfeedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", feedback.getDataString());
        assertEquals("support@weather.example", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The subject is the resource text followed by a space and a fixed suffix.
        assertEquals(home.getString(R.string.feedback_mail_sub_str) + " bggraph1", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        Intent report = click(drawer, R.id.llReportProblem).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(home.getString(R.string.report_incorrect_st) + " bggraph1", report.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(MyLocationActivity.class.getName(), click(drawer, R.id.llLocation).getComponent().getClassName());

        home.getViewPager().setCurrentItem(2);
        drawer.findViewById(R.id.llHome).performClick();
        assertEquals(1, home.getViewPager().getCurrentItem());
    }

    // Back closes the open drawer, then pops the detail page, then asks for a rating and
    // leaves once that prompt is closed.
    @Test
    public void backClosesTheDrawerPopsTheDetailPageThenRatePrompt() {
        savePlaces(place("Lyon", 45.76, 4.84));
        // visible() is needed because shown() and find() only match views that report isShown.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        View page = waitForHomePage(home);

        // Opened without animation, so back meets an open drawer.
        NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerContainer, false);
        back(home);
        // Closing animates; computeScroll steps the drawer while each 50 ms idle advances the
        // clock, for 20 frames or one second in all.
        for (int frame = 0; frame < 20; frame++) {
            NavigationDrawerFragment.drawerLayout.computeScroll();
            idle(50);
        }
        assertFalse(NavigationDrawerFragment.drawerLayout.isDrawerOpen(NavigationDrawerFragment.drawerContainer));

        // The "more details" label opens a detail fragment on the back stack, and the next back
        // pops it without leaving the screen.
        shown(page, home.getString(R.string.lbl_more_details)).performClick();
        idle(0);
        assertEquals(1, home.getSupportFragmentManager().getBackStackEntryCount());
        back(home);
        assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(home.isFinishing());

        // With nothing left to pop, back shows the rate dialog; its negative button closes it, and
        // 200 ms later the screen is finishing.
        back(home);
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(200);
        assertTrue(home.isFinishing());
    }

    // A screen left while the rate prompt is open stops waiting for its answer.
    @Test
    public void ratePromptWaitEndsWithTheScreen() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
        back(home.get());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The screen is destroyed while the prompt is still open.
        home.pause().stop().destroy();
        // Set true after the destroy; after 500 ms it is still true, so nothing from the destroyed
        // screen reset it. It is set back to false at the end because this static value outlives
        // the test.
        RateDialogState.setExitApp(true);
        idle(500);
        assertTrue(RateDialogState.isExitApp());
        RateDialogState.setExitApp(false);
    }

    // Once the rate prompt has had its turns, back shows the exit dialog; "don't show again"
    // is kept, and the next back leaves without asking.
    @Test
    public void exitDialogRemembersDontShowAgain() {
        // An open count of 3 is stored under the rate prompt's preferences before MainActivity is
        // built, so the first back shows the exit dialog instead.
        context().getSharedPreferences(RateDialogActivity.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putInt(RateDialogActivity.KEY_OPEN_COUNT, 3).apply();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);

        back(home);
        // Picked from all shown dialogs by its checkbox, since other dialogs may have been shown
        // as well.
        androidx.appcompat.app.AlertDialog exit = (androidx.appcompat.app.AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.cb_never_show_again) != null).findFirst().get();
        assertTrue(exit.isShowing());
        ((CheckBox) exit.findViewById(R.id.cb_never_show_again)).setChecked(true);
        // The negative button with the box checked stores the flag and leaves the screen open.
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(context().getSharedPreferences("com.dordeto.weather.forecast.radar.EXIT_APP_PREF", Context.MODE_PRIVATE)
                .getBoolean("EXIT_APP_SEL", false));
        assertFalse(home.isFinishing());

        // Snapshot of the dialog count, so the next back is checked to show no new dialog and to
        // finish the screen.
        int dialogs = ShadowDialog.getShownDialogs().size();
        back(home);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertTrue(home.isFinishing());
    }

    // The pro prompt comes at the third start (the count then jumps to 5, so the next is the
    // tenth); "Get pro" opens the pro version's store page and stops the prompt; starts in
    // between, and any start once stopped, show nothing.
    @Test
    public void proPromptComesAtItsCountsWithItsButtons() {
        SharedPreference.setInt(context(), "GET_PRO_APP_VERSION", 1);
        // Worked sequence: a stored 1 gives no prompt and becomes 2; the next start shows the
        // prompt and stores 5.
        assertNull(proPromptAtStart());
        assertEquals(2, SharedPreference.getInt(context(), "GET_PRO_APP_VERSION", 0));

        MaterialDialog prompt = proPromptAtStart();
        assertEquals(5, SharedPreference.getInt(context(), "GET_PRO_APP_VERSION", 0));
        // Cancelling the prompt does not disable it.
        prompt.cancel();
        assertFalse(SharedPreference.getBoolean(context(), "GET_PRO_APP_VERSION_DISABLE", false));

        // A stored 9 makes the next start the tenth, which prompts again.
        SharedPreference.setInt(context(), "GET_PRO_APP_VERSION", 9);
        prompt = proPromptAtStart();
        // Queued starts are cleared so the next started activity is the one the positive button
        // opens.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        prompt.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(SharedPreference.getBoolean(context(), "GET_PRO_APP_VERSION_DISABLE", false));
        assertEquals("market://details?id=" + PACKAGE,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // Once disabled, a start shows nothing and leaves the count at 14.
        SharedPreference.setInt(context(), "GET_PRO_APP_VERSION", 14);
        assertNull(proPromptAtStart());
        assertEquals(14, SharedPreference.getInt(context(), "GET_PRO_APP_VERSION", 0));
    }

    // The drawer's remove-ads row offers the pro version; "No, thanks" stops the prompt.
    @Test
    public void removeAdsRowOffersTheProVersion() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        // The remove-ads row opens a dialog whose positive button reads "Get pro"; its negative
        // button disables the prompt and closes the dialog.
        drawer(home).getView().findViewById(R.id.llRemoveAds).performClick();
        MaterialDialog offer = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.lbl_get_pro), offer.getActionButton(DialogAction.POSITIVE).getText().toString());
        offer.getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(SharedPreference.getBoolean(context(), "GET_PRO_APP_VERSION_DISABLE", false));
        assertFalse(offer.isShowing());
    }

    /** Starts MainActivity, lets the splash run out, and returns the pro prompt it shows, or null. */
    private static MaterialDialog proPromptAtStart() {
        // The latest dialog is kept beforehand so a dialog left from an earlier start is not
        // mistaken for a new one.
        Dialog before = ShadowDialog.getLatestDialog();
        Robolectric.buildActivity(MainActivity.class).setup();
        // 8000 ms lets the splash run out before the latest dialog is read.
        idle(8000);
        Dialog latest = ShadowDialog.getLatestDialog();
        // Only a new MaterialDialog that is still showing is returned; anything else gives null.
        return latest != before && latest instanceof MaterialDialog && latest.isShowing() ? (MaterialDialog) latest : null;
    }

    /** Opens a setup dropdown and picks the choice with the given label. */
    private static void pick(Activity setup, int row, String choice) {
        setup.findViewById(row).performClick();
        // idle(0) lets the dropdown appear before its choices are searched under popup_parrent.
        idle(0);
        TextView option = shown(setup.findViewById(R.id.popup_parrent), choice);
        option.performClick();
        // A second of looper time passes after the pick before the next row is opened.
        idle(1000);
    }

    private static Intent click(View drawer, int row) {
        // Cleared so the intent returned can only come from this click; null if the row starts
        // nothing.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        drawer.findViewById(row).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void back(Activity activity) {
        // The key event goes straight to onKeyDown, then 500 ms of looper time lets any dialog or
        // finish it causes take place.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(500);
    }

    private static NavigationDrawerFragment drawer(MainActivity home) {
        return (NavigationDrawerFragment) home.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
    }

    /** The view of the page the pager shows, once its weather is on screen. */
    private static View waitForHomePage(MainActivity home) {
        // A one-element array lets the lambda hand back the view it found.
        View[] page = new View[1];
        waitFor("the home page's weather", () -> {
            // The page is ready when the pager has an adapter, the current item's fragment has a
            // view, and that view's wind speed text is non-empty.
            if (home.getViewPager().getAdapter() == null) {
                return false;
            }
            LocationPagerAdapter adapter = (LocationPagerAdapter) home.getViewPager().getAdapter();
            androidx.fragment.app.Fragment fragment = adapter.getFragment(home.getViewPager().getCurrentItem());
            page[0] = fragment == null ? null : fragment.getView();
            return page[0] != null && !text(page[0], R.id.tvWindSpeed).isEmpty();
        });
        // Returns the view seen on the last check, which satisfied the condition.
        return page[0];
    }

    /** The class names of the components the scheduled alarms start, in order. */
    private static List<String> alarmTargets() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
        List<String> targets = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Each alarm's PendingIntent is unwrapped to the component it would start.
            String target = shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
            // Only the first occurrence of each name is kept.
            if (!targets.contains(target)) {
                targets.add(target);
            }
        }
        // sort(null) uses natural String order, so the result does not depend on scheduling order.
        targets.sort(null);
        return targets;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The last shown TextView under root with exactly this text. */
    private static TextView shown(View root, String text) {
        TextView found = find(root, text);
        // Fails with a message naming the missing text instead of returning null.
        assertNotNull("no " + text, found);
        return found;
    }

    /**
     * Depth-first search of the view tree: root is checked before its children, and each later
     * match replaces an earlier one, so the last shown match in traversal order is returned, or
     * null if none.
     */
    private static TextView find(View root, String text) {
        TextView found = null;
        // contentEquals compares characters, so a styled CharSequence with the same text still
        // matches.
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            found = (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView child = find(((ViewGroup) root).getChildAt(i), text);
                found = child != null ? child : found;
            }
        }
        return found;
    }

    private static void idle(long millis) {
        // idleFor advances the clock and runs tasks due in that span; idle then runs whatever they
        // queued for the new time. With 0 only tasks already due run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
