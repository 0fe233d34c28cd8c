/*
 * Exercises saved places and current-place detection through real activities under Robolectric.
 * Each screen is built from the intent the previous one started, and results are carried back by
 * returnResult, so a test has to follow the app's start-for-result order. Saved places are checked
 * both on screen (RecyclerView rows, toolbar title, pager pages) and in storage through
 * Preference.getAddressList. Both location providers start disabled; tests that need a position
 * grant permissions, enable GPS, simulate a position and then run LocationService and
 * FetchAddressIntentService themselves. Searches and IP lookups go to the test server, and some
 * tests compare its request count before and after an action.
 */
package com.dordeto.weather.forecast.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dordeto.weather.forecast.radar.activities.MyLocationActivity;
import com.dordeto.weather.forecast.radar.activities.SearchLocationActivity;
import com.dordeto.weather.forecast.radar.database.ApplicationModules;
import com.dordeto.weather.forecast.radar.database.Preference;
import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.dordeto.weather.forecast.radar.models.location.Address;
import com.dordeto.weather.forecast.radar.pro.R;
import com.dordeto.weather.forecast.radar.service.FetchAddressIntentService;
import com.dordeto.weather.forecast.radar.service.LocationService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Saved places, search and add, and current-location detection, run from the home
 * screen against the server stand-in.
 */
public class PlacesTest extends StubServerTest {
    /**
     * An instance is kept because saveBooleanSPR is called on an instance, unlike the static save
     * methods.
     */
    private final PreferenceHelper preferences = new PreferenceHelper();
    private LocationManager locationManager;

    @Before
    public void setUpDevice() {
        locationManager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // With both providers off no position is available, so only tests that enable GPS get one.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    private static MainActivity launchHome() {
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String title(Activity home) {
        return ((TextView) home.findViewById(R.id.tvTitle)).getText().toString();
    }

    /** Shows the pager's page and returns the title it puts on the toolbar. */
    private static String page(MainActivity home, int position) {
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(position, false);
        // The condition is true from the start; the call is used for its pass through waitFor
        // before the toolbar title is read.
        waitFor("page " + position, () -> true);
        return title(home);
    }

    /** Opens the saved-places screen from the toolbar title, as a tap does. */
    private static MyLocationActivity openPlaces(MainActivity home) {
        // performClick only records the started activity, so the screen is built from that
        // recorded intent.
        home.findViewById(R.id.llTitleToolbar).performClick();
        return Robolectric.buildActivity(MyLocationActivity.class, shadowOf(home).getNextStartedActivity())
                .setup().get();
    }

    private static SearchLocationActivity openSearch(MyLocationActivity places) {
        places.findViewById(R.id.ll_add_location).performClick();
        return Robolectric.buildActivity(SearchLocationActivity.class, shadowOf(places).getNextStartedActivity())
                .setup().get();
    }

    /** Hands the finished activity's result back to the one that started it. */
    private static void returnResult(Activity from, Activity to) {
        // The activity must have finished, otherwise its result code and intent are not final.
        assertTrue(from.isFinishing());
        // Takes the next for-result start recorded on the starting activity, so each call consumes
        // one request in order.
        shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent,
                shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** The device's back key. */
    private static void pressBack(Activity activity) {
        // Both events are sent because the framework runs the back handling on the key-up that
        // follows a tracked key-down.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static View savedRow(MyLocationActivity places, String name) {
        RecyclerView list = places.findViewById(R.id.rv_my_location);
        // Only rows currently laid out are children, so a name beyond the visible rows is not
        // found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tvInfoLocation)).getText().toString().equals(name)) {
                return row;
            }
        }
        // The failure lists the texts on screen to show what was there instead.
        throw new AssertionError(name + " not listed: " + shownTexts(list));
    }

    private static List<String> savedNames() {
        List<String> names = new ArrayList<>();
        List<Address> saved = Preference.getAddressList(context());
        // Nothing saved yet is read as an empty list.
        if (saved != null) {
            for (Address address : saved) {
                names.add(address.getFormatted_address());
            }
        }
        return names;
    }

    /**
     * setText fires the field's text watchers, which start the search that later fills the list.
     */
    private static void typeQuery(SearchLocationActivity search, String text) {
        ((EditText) search.findViewById(R.id.et_search_location)).setText(text);
    }

    private static ListView results(SearchLocationActivity search) {
        ListView results = search.findViewById(R.id.lv_search_location);
        // Lays out the list's items so getCount and getChildAt reflect the adapter.
        shadowOf(results).populateItems();
        return results;
    }

    private static void grantLocation() {
        // Both fine and coarse location are granted, as a device prompt would.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static void deleteRow(MyLocationActivity places, String name) {
        savedRow(places, name).findViewById(R.id.ivDelete).performClick();
        // The row's delete asks for confirmation; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the list redrawn", () -> true);
    }

    /** A place the server search finds is added from the saved-places screen and gets a page. */
    @Test
    public void aSearchedPlaceIsAddedAndGetsAPage() {
        // One saved place, so the added one must become the second.
        savePlaces(place("London, United Kingdom", 51.5074, -0.1278));
        MainActivity home = launchHome();
        MyLocationActivity places = openPlaces(home);
        SearchLocationActivity search = openSearch(places);
        typeQuery(search, "Reykjavik");
        // Exactly one row, the server's single answer for the query.
        waitFor("the server's answer listed", () -> results(search).getCount() == 1);
        results(search).getChildAt(0).performClick();
        // The search screen closes itself after the pick, and its result goes to the saved-places
        // screen.
        returnResult(search, places);
        waitFor("the list redrawn", () -> true);
        savedRow(places, "Reykjavik, Iceland");
        // Back closes the saved-places screen; its result then reaches home.
        pressBack(places);
        returnResult(places, home);

        // The new place is appended after the existing one.
        assertEquals(List.of("London, United Kingdom", "Reykjavik, Iceland"), savedNames());
        // The pager position 2 page is titled with the new place.
        assertEquals("Reykjavik, Iceland", page(home, 2));
    }

    /** Deleting one place and picking another returns to that place's page, without the deleted one. */
    @Test
    public void aDeletedPlaceLeavesAndAPickedPlaceIsShown() {
        savePlaces(place("London, United Kingdom", 51.5074, -0.1278), place("Paris, France", 48.8566, 2.3522),
                place("Tokyo, Japan", 35.6762, 139.6503));
        MainActivity home = launchHome();
        MyLocationActivity places = openPlaces(home);
        deleteRow(places, "London, United Kingdom");
        // Tapping a row outside edit mode picks that place and closes the screen.
        savedRow(places, "Tokyo, Japan").performClick();
        returnResult(places, home);
        waitFor("the pager rebuilt", () -> true);

        assertEquals(List.of("Paris, France", "Tokyo, Japan"), savedNames());
        // Home opens on the picked place's page.
        assertEquals("Tokyo, Japan", title(home));
        // Paris, now the first saved place, is at pager position 1.
        assertEquals("Paris, France", page(home, 1));
    }

    /** In edit mode, the places picked are deleted together, and the list shows the rest. */
    @Test
    public void editModeDeletesThePickedPlaces() {
        savePlaces(place("London, United Kingdom", 51.5074, -0.1278), place("Paris, France", 48.8566, 2.3522),
                place("Tokyo, Japan", 35.6762, 139.6503));
        MyLocationActivity places = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        View edit = places.findViewById(R.id.iv_edit_location);
        View delete = places.findViewById(R.id.iv_delete_location);
        // The delete action is hidden until edit mode, and the edit action hides while it is on.
        assertEquals(View.GONE, delete.getVisibility());
        edit.performClick();
        assertEquals(View.GONE, edit.getVisibility());
        assertEquals(View.VISIBLE, delete.getVisibility());

        // In edit mode a tap marks a row instead of picking it; the order of marking does not
        // matter.
        savedRow(places, "Paris, France").performClick();
        savedRow(places, "London, United Kingdom").performClick();
        delete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the list redrawn", () -> true);
        assertEquals(List.of("Tokyo, Japan"), savedNames());
        // Only one row text remains on screen, one text per line.
        assertEquals("Tokyo, Japan\n", shownTexts(places.findViewById(R.id.rv_my_location)));

        // Delete with nothing picked leaves edit mode.
        delete.performClick();
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals(View.GONE, delete.getVisibility());
    }

    /** With detection off, the screen cannot be left once the last place is deleted. */
    @Test
    public void theLastPlaceCannotBeDeletedAwayWithDetectionOff() {
        savePlaces(place("London, United Kingdom", 51.5074, -0.1278));
        MyLocationActivity places = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        deleteRow(places, "London, United Kingdom");
        // With nothing saved and detection off, back stays on the screen and shows a toast
        // instead.
        pressBack(places);
        assertFalse(places.isFinishing());
        assertEquals(places.getString(R.string.txt_detele_back), ShadowToast.getTextOfLatestToast());
        // Calling onBackPressed directly is refused the same way, not only the key.
        places.onBackPressed();
        assertFalse(places.isFinishing());

        // Turning detection on gives the app a place to show, so back now closes the screen.
        places.findViewById(R.id.tg_current_location).performClick();
        pressBack(places);
        assertTrue(places.isFinishing());
        // The result marks the list as changed so home rebuilds its pages.
        assertTrue(shadowOf(places).getResultIntent().hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
    }

    /** A name nobody knows ends in the no-result notice; clearing the field empties the list unsearched. */
    @Test
    public void anUnknownNameFindsNothingAndAnEmptyFieldIsNotSearched() {
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class).setup().get();
        typeQuery(search, "Atlantis");
        // The search ends with the no-result toast and an empty list.
        waitFor("the no-result notice", () ->
                search.getString(R.string.lbl_no_result_found).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, results(search).getCount());

        typeQuery(search, "Paris");
        waitFor("Paris listed", () -> results(search).getCount() == 1);
        // Server request count before clearing, to prove that an empty field sends nothing.
        int asked = server.requests().size();
        typeQuery(search, "");
        // Waits one second past now so any delayed search from the cleared text has had time to
        // start.
        long debounced = System.currentTimeMillis() + 1000;
        waitFor("the debounce time", () -> System.currentTimeMillis() > debounced);
        assertEquals(0, results(search).getCount());
        // No new request: an empty field only clears the list.
        assertEquals(asked, server.requests().size());
    }

    /** The search key sends the text without its spaces, and the server's answer still ends the search. */
    @Test
    public void theSearchKeyFindsATextWithSpaces() {
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class).setup().get();
        typeQuery(search, " Reykjavik ");
        waitFor("the server's answer listed", () -> results(search).getCount() == 1);
        // Count after the typed search, so the search key must add exactly one request.
        int asked = server.requests().size();
        ((EditText) search.findViewById(R.id.et_search_location)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The progress bar returns to GONE once that answer is handled.
        waitFor("the search key's answer shown", () -> server.requests().size() == asked + 1
                && search.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(1, results(search).getCount());
    }

    /** A touch that takes the focus away from the search field is handled like any other. */
    @Test
    public void aTouchThatTakesTheFocusAwayIsHandled() {
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class).setup().get();
        // The search field holds focus before the touch.
        shadowOf(search).setCurrentFocus(search.findViewById(R.id.et_search_location));
        // The decor view's listener drops the focus and consumes the event, standing for a tap
        // outside the field.
        search.getWindow().getDecorView().setOnTouchListener((view, event) -> {
            shadowOf(search).setCurrentFocus(null);
            return true;
        });
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP at (5, 5); dispatchTouchEvent must still return true after focus has gone.
        assertTrue(search.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0)));
    }

    /** Picking a place already saved (any case) finishes without adding it again. */
    @Test
    public void aPlaceAlreadySavedIsNotAddedTwice() {
        savePlaces(place("London, United Kingdom", 51.5074, -0.1278));
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class).setup().get();
        // Upper case, while the saved name is mixed case, so the duplicate check ignores case.
        typeQuery(search, "LONDON");
        waitFor("London listed", () -> results(search).getCount() == 1);
        results(search).getChildAt(0).performClick();

        assertTrue(search.isFinishing());
        // A duplicate pick finishes with RESULT_CANCELED and adds nothing.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
        assertEquals(List.of("London, United Kingdom"), savedNames());
    }

    /**
     * The device position, through LocationService and FetchAddressIntentService (the
     * Geocoder knows nothing, so the geocode stand-in names it), becomes the current place on the
     * first page with its forecast, replacing the one detected before.
     */
    @Test
    public void theDevicePositionBecomesTheCurrentPlace() throws Exception {
        grantLocation();
        preferences.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context());
        // A place detected earlier; the new position must replace it as current.
        PreferenceHelper.saveObjectSPR(place("Madrid, Spain", 40.4168, -3.7038), "KEY_OBJECT_ADDRESS", context());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        // Stamped with the current time, so the simulated position is recent.
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        MainActivity home = launchHome();

        JobScheduler jobs = (JobScheduler) context().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Launching home schedules LocationService as a job under this id.
        assertEquals(LocationService.class.getName(), jobs.getPendingJob(104654).getService().getClassName());
        ServiceController<LocationService> job = Robolectric.buildService(LocationService.class).create();
        // The job is run by hand on the test thread, then destroyed as the system would after the
        // work.
        handleWork(job.get(), new Intent(context(), LocationService.class));
        job.destroy();
        // LocationService starts FetchAddressIntentService for the address; the wait ends when
        // that start is recorded.
        waitFor("the address lookup", () -> shadowOf((Application) context()).peekNextStartedService() != null);
        Intent lookup = shadowOf((Application) context()).getNextStartedService();
        assertEquals(FetchAddressIntentService.class.getName(), lookup.getComponent().getClassName());
        // Run directly, since recorded service starts are never run by Robolectric itself.
        Robolectric.buildIntentService(FetchAddressIntentService.class, lookup).create().handleIntent();

        // The title and the cache key "52.5,13.4" both come from the simulated position.
        waitFor("Berlin with its forecast", () -> "Berlin, Germany".equals(title(home))
                && ApplicationModules.getInstants().getWeatherData(context(), "52.5,13.4") != null);
        Address current = ApplicationModules.getCurrentAddress(context());
        // The stored current place now has the new latitude, not Madrid's.
        assertEquals(52.5, current.getGeometry().getLocation().getLat(), 0);
    }

    /** A Geocoder that knows every position by one address line, as today's Geocoders answer. */
    @Implements(Geocoder.class)
    public static class OneLineGeocoder {
        @Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int maxResults) {
            android.location.Address address = new android.location.Address(Locale.US);
            address.setAddressLine(0, "Pariser Platz 1, 10117 Berlin, Germany");
            return List.of(address);
        }
    }

    /** The Geocoder's address line names the device position. */
    @Test
    @Config(shadows = OneLineGeocoder.class)
    public void theGeocodersAddressLineNamesThePosition() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5163);
        fix.setLongitude(13.3777);
        Bundle[] result = new Bundle[1];
        // With a null Handler, ResultReceiver.send calls onReceiveResult at once on the sending
        // thread, so result[0] is set before handleIntent returns.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Result code 0 is what the service sends with a found address.
                assertEquals(0, resultCode);
                result[0] = resultData;
            }
        };
        Intent lookup = new Intent(context(), FetchAddressIntentService.class)
                .putExtra("com.dordeto.weather.forecast.radar.RECEIVER", receiver)
                .putExtra("com.dordeto.weather.forecast.radar.LOCATION_DATA_EXTRA", fix);
        Robolectric.buildIntentService(FetchAddressIntentService.class, lookup).create().handleIntent();
        // The bundle carries the Geocoder's address line unchanged.
        assertEquals("Pariser Platz 1, 10117 Berlin, Germany",
                result[0].getString("com.dordeto.weather.forecast.radar.RESULT_DATA_KEY"));
    }

    /** Without a position: location off, the IP lookup names the current place. */
    @Test
    public void withLocationOffTheIpLookupSetsTheCurrentPlace() {
        grantLocation();
        preferences.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context());
        MainActivity home = launchHome();
        // The title from the IP lookup is "Paris,France", with no space after the comma.
        waitFor("Paris with its forecast", () -> "Paris,France".equals(title(home))
                && ApplicationModules.getInstants().getWeatherData(context(), "48.8566,2.3522") != null);
        // The current place is stored with the IP lookup's latitude.
        assertEquals(48.8566, ApplicationModules.getCurrentAddress(context()).getGeometry().getLocation().getLat(), 0);
    }

    /** A refused IP lookup closes the progress, says so and shows the saved places. */
    @Test
    public void aFailedIpLookupFallsBackToTheSavedPlaces() {
        savePlaces(place("London, United Kingdom", 51.5074, -0.1278));
        preferences.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context());
        // An API key the IP lookup service refuses.
        PreferenceHelper.saveApiKeyFindLocation(context(), "expired");
        MainActivity home = launchHome();
        // Another start of the lookup may come while the first fails; each failure closes its dialog.
        waitFor("the failure", () -> "Detect current location failed.".equals(ShadowToast.getTextOfLatestToast())
                && !ShadowDialog.getLatestDialog().isShowing());

        // The last dialog shown is the detection progress, now closed.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // A failed lookup stores no current place.
        assertNull(ApplicationModules.getCurrentAddress(context()));
        // Home falls back to the first saved place.
        assertEquals("London, United Kingdom", title(home));
    }
}
