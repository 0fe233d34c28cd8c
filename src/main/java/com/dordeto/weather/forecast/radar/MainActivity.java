/*
 * Runs the home screen of a weather app. It shows a swipeable pager of saved addresses with a
 * navigation drawer and toolbar controls for current location, lock screen and background, and it
 * loads and places ads. onCreate shows a splash and starts a countdown that ends either by showing
 * an open-app interstitial or by calling continueAfterSplash. initViews then posts address loading
 * and pager setup. addressList is refilled from ApplicationModules by broadcasts, activity results
 * and IP-lookup responses, and each path passes it through moveAdItemToEnd. Request codes 110,
 * 115, 116, 888, 1002 and 1102 link the screens this activity launches back to onActivityResult.
 */
package com.dordeto.weather.forecast.radar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.dordeto.weather.forecast.radar.activities.BaseActivity;
import com.dordeto.weather.forecast.radar.activities.MyLocationActivity;
import com.dordeto.weather.forecast.radar.activities.radar.RadarActivity;
import com.dordeto.weather.forecast.radar.adapter.LocationPagerAdapter;
import com.dordeto.weather.forecast.radar.custom.CustomViewPager;
import com.dordeto.weather.forecast.radar.database.ApplicationModules;
import com.dordeto.weather.forecast.radar.database.Preference;
import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.dordeto.weather.forecast.radar.fragments.ForecastFragment;
import com.dordeto.weather.forecast.radar.fragments.HomeFragment;
import com.dordeto.weather.forecast.radar.fragments.HourlyForecastFragment;
import com.dordeto.weather.forecast.radar.fragments.NavigationDrawerFragment;
import com.dordeto.weather.forecast.radar.fragments.WeatherPageFragment;
import com.dordeto.weather.forecast.radar.models.LocationNetwork;
import com.dordeto.weather.forecast.radar.models.location.Address;
import com.dordeto.weather.forecast.radar.models.location.Geometry;
import com.dordeto.weather.forecast.radar.models.location.Location;
import com.dordeto.weather.forecast.radar.network.BaseApplication;
import com.dordeto.weather.forecast.radar.network.LocationDetector;
import com.dordeto.weather.forecast.radar.network.RequestType;
import com.dordeto.weather.forecast.radar.news.NewsPreferences;
import com.dordeto.weather.forecast.radar.pro.R;
import com.dordeto.weather.forecast.radar.service.LocationService;
import com.dordeto.weather.forecast.radar.service.NotificationService;
import com.dordeto.weather.forecast.radar.service.ServiceLockScreen;
import com.dordeto.weather.forecast.radar.utils.AdUtils;
import com.dordeto.weather.forecast.radar.utils.LocationSettings;
import com.dordeto.weather.forecast.radar.utils.ScreenUtils;
import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.dordeto.weather.forecast.radar.weather.BannerHolder;
import com.dordeto.weather.forecast.radar.weather.CirclePageIndicator;
import com.dordeto.weather.forecast.radar.weather.SettingsChangeListener;
import com.dordeto.weather.forecast.radar.weather.SingleClickListener;
import com.dordeto.weather.forecast.radar.weather.customview.PagerIndicatorListener;
import com.chanel.lib.RateDialogActivity;
import com.chanel.lib.RateDialogState;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.lib.rate.RateHelper;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends BaseActivity implements NavigationDrawerFragment.NavigationCallbacks,
        ActivityCompat.OnRequestPermissionsResultCallback, SettingsChangeListener {
    /**
     * Static handle to the running activity, assigned in onCreate before initViews runs.
     */
    public static MainActivity instance;
    /**
     * Static so other code can reach the drawer; initViews assigns it from
     * getSupportFragmentManager().findFragmentById(R.id.navigation_drawer) and registers this
     * activity as its settings listener.
     */
    public static NavigationDrawerFragment navigationFragment;
    /**
     * Set true only at the end of onCreate and set false in onStop.
     */
    public static boolean isInForeground = false;
    /**
     * Splash budget in milliseconds. startSplashCountdown runs for this long when
     * FeatureFlags.adsEnabled is true, and for 5000 ms longer otherwise (2000 or 7000 ms in
     * total).
     */
    private static int adTimeoutMs = 2000;

    private Toolbar toolbar;
    private LinearLayout locationLayout;
    private LinearLayout lockHomeLayout;
    private RelativeLayout optionHomeLayout;
    private LinearLayout titleLayout;
    private ImageView giftImageView;
    private ImageView locationImageView;
    private TextView lockTextView;
    private ImageView lockImageView;
    private ImageView homeImageView;
    private ImageView autoChangeBgView;
    private PagerIndicatorListener pageChangeListener;
    private CirclePageIndicator pageIndicator;
    private LocationPagerAdapter pagerAdapter;
    private CountDownTimer adCountDownTimer;
    /**
     * The three public fragment fields are null-checked in showBannerInFragments, which asks each
     * one that is set to show its banner once the main banner has loaded.
     */
    public ForecastFragment forecastFragment;
    public HourlyForecastFragment hourlyForecastFragment;
    public WeatherPageFragment weatherPageFragment;
    private CustomViewPager viewPager;
    /**
     * Set by connectivityReceiver when a network change arrives while the activity is not visible;
     * onResume then calls refreshLocationData, which clears it only once a network is available.
     */
    boolean pendingLocationRefresh = false;
    private TextView titleView;
    /**
     * Last title passed to setToolbarTitle, put back on the toolbar when back navigation returns
     * to the home pages.
     */
    private String titleText;
    /**
     * Formatted address passed in by a widget launch; selectLocation matches it case-insensitively
     * against addressList.
     */
    private String widgetLocation;
    /**
     * Backing list for the pager. It is handed by reference to LocationPagerAdapter and
     * PagerIndicatorListener, so every refresh clears and refills this same instance instead of
     * assigning a new list.
     */
    private ArrayList<Address> addressList = new ArrayList<>();
    /**
     * Created in onCreate; requestLocationIp returns early while it reports isDetecting, so only
     * one IP lookup runs at a time.
     */
    private LocationDetector ipLocator;
    /**
     * Zero until setBackgroundRes or setBackgroundAndHideViews stores a drawable;
     * setHomeBackground falls back to bg1 while it is zero.
     */
    private int backgroundResId;
    /**
     * Cleared when the user taps the location button, so later address refreshes no longer jump
     * back to the widget's address.
     */
    private boolean openedFromWidget;
    private boolean isCurrentLocationEnabled;
    /**
     * Set by the location button; while true, address updates move the pager to item 1. It is
     * cleared on permission denial, on the low-accuracy cancel and after a successful IP response.
     */
    private boolean locationRequested = false;
    /**
     * Persisted under KEY_FIRT_SETTINGS; once it is written false the one-time GPS settings prompt
     * in onCreate and onActivityResult no longer appears.
     */
    private boolean firstSettings = false;
    private boolean lockScreenEnabled = false;
    /**
     * Set by localeReceiver and read in onRestoreInstanceState to relaunch the activity under the
     * new locale.
     */
    public volatile boolean shouldRestart = false;
    /**
     * Cleared first thing in onDestroy so onResponse and onError ignore IP-lookup answers that
     * arrive during or after teardown.
     */
    public volatile boolean isActive = true;
    /**
     * Used only for the rate-dialog polling in waitForRateDialog; exitCheckRunnable sets it to
     * null when it finishes the activity, and onDestroy stops the polling.
     */
    private Handler handler = new Handler();
    /**
     * Snapshot of connectivity taken once in onCreate; loadAddresses and the posted ad loading
     * rely on this value, not on live state.
     */
    private boolean networkAvailable = false;
    /**
     * The retry counters below each track which fallback ad unit a placement is on: 0 means
     * retry_0, 1 means retry_1, 2 means retry_2. A success or a third failure returns a counter to
     * 0.
     */
    private int bannerRetryCount = 0;
    private int bannerPageRetryCount = 0;
    private int dialogBannerRetryCount = 0;
    private int openAppAdRetryCount = 0;
    /**
     * Counts showFullScreenAd calls made while an interstitial is loaded; the ad is actually shown
     * only on counts 0, 3, 6 and so on.
     */
    private int interstitialShowCount = 0;
    int giftRetryCount;
    /**
     * Zero means unset; the first onResume stamps it, and a later resume more than 60 seconds
     * after the stamp reloads the current page and restamps it.
     */
    private long lastResumeTime = 0L;
    private ConnectivityManager connectivityManager;
    private ProgressDialog progressDialog;
    /**
     * Dialog references are kept so later code can dismiss them or test isShowing.
     */
    private AlertDialog exitDialog;
    private AlertDialog networkDialog;
    private MaterialDialog overlayPermissionDialog;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Must be set through setLockListener before the lock control is used, because the lock
     * handlers call it without a null check.
     */
    private SettingsChangeListener lockListener;
    private InterstitialAd fullScreenAd;
    private InterstitialAd openAppAd;
    private View splashView;
    private volatile boolean isOpenAppAdLoading = false;
    private boolean showGpsSettingsPending = false;
    /**
     * When true, showOpenAppAd skips a loaded open-app ad and continues startup directly.
     */
    public volatile boolean adsPaused = false;
    /**
     * Set when the launch intent carries OPEN_APP_SETTINGS; checkOpenSettings acts on it 200 ms
     * later.
     */
    public boolean openAppSettingsRequested = false;

    /**
     * Startup overlay, hidden once the splash path ends, either right away in showOpenAppAd or
     * after the open-app ad closes.
     */
    FrameLayout loadingLayout;
    /**
     * Marks that the open-app ad was shown from the splash path, so its onAdClosed resumes startup
     * exactly once.
     */
    private volatile boolean isShowingOpenAd = false;
    /**
     * Created lazily by startMarquee and reused so that pending marquee switches can be cancelled.
     */
    Handler titleHandler;
    /**
     * Switches the title from end-ellipsis to a marquee that repeats without limit (-1).
     * startMarquee posts it 3 seconds after each title change.
     */
    Runnable marqueeRunnable = new Runnable() {
        @Override
        public void run() {
            titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleView.setMarqueeRepeatLimit(-1);
            titleView.setSingleLine(true);
            titleView.setFocusable(true);
        }
    };

    /**
     * Binds the toolbar and home controls, wires their click handlers, sizes the drawer and posts
     * address loading and pager setup.
     */
    private void initViews() {
        boolean currentLocationEnabled = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        widgetLocation = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        openedFromWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);
        viewPager = findViewById(R.id.pager);
        pageIndicator = findViewById(R.id.indicatorHome);
        // Posted with zero delay, this runs on the main thread after onCreate has returned and
        // every view below is bound. Addresses are loaded before the adapter is built, and the
        // widget address is selected only once pages exist.
        new Handler().postDelayed(() -> {
            loadAddresses();
            setupViewPager();
            if (openedFromWidget) {
                selectLocation(widgetLocation);
            }
        }, 0L);
        locationLayout = findViewById(R.id.llLocation);
        final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        View navDrawer = findViewById(R.id.navigation_drawer);
        optionHomeLayout = findViewById(R.id.rl_option_home);
        titleLayout = findViewById(R.id.llTitleToolbar);
        homeImageView = findViewById(R.id.ivHome);
        locationImageView = findViewById(R.id.ivLocation);
        giftImageView = findViewById(R.id.iv_gift_home);
        lockImageView = findViewById(R.id.iv_lock_home);
        lockHomeLayout = findViewById(R.id.ll_lock_home);
        lockTextView = findViewById(R.id.tv_lock_home);
        lockTextView.setSelected(true);
        lockTextView.setHorizontalFadingEdgeEnabled(false);
        toolbar = findViewById(R.id.toolbar);
        autoChangeBgView = findViewById(R.id.auto_change_bg);
        // Sets the background toggle icon before its click listener exists, so the first frame
        // already matches the stored preference.
        updateBackground();
        // Toggles key_auto_change_bg, whose default is true. Turning it off goes through
        // disableAutoChangeBackground and turning it on saves true; both end in updateBackground.
        autoChangeBgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (preferenceHelper.getBooleanSPR("key_auto_change_bg", MainActivity.this, true)) {
                    disableAutoChangeBackground();
                } else {
                    preferenceHelper.saveBooleanSPR("key_auto_change_bg", true, MainActivity.this);
                    updateBackground();
                }
            }
        });
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        titleView = toolbar.findViewById(R.id.tvTitle);
        // Placeholder title shown until setToolbarTitle supplies an address name.
        titleView.setText(getString(R.string.txt_advertisement));
        titleView.setSelected(true);
        // The gift icon starts hidden; loadGiftAd shows it only after an interstitial has loaded.
        giftImageView.setVisibility(View.GONE);
        navigationFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationFragment.setSettingsListener(this);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final int width = displayMetrics.widthPixels;
        // The drawer takes 80% of the screen width; for example, 1080 px gives 1080 * 8 / 10 = 864
        // px. Multiplying before dividing keeps the integer result from truncating to zero, as 8 /
        // 10 alone would.
        navDrawer.getLayoutParams().width = width * 8 / 10;
        if (currentLocationEnabled) {
            locationImageView.setVisibility(View.VISIBLE);
        } else {
            locationImageView.setVisibility(View.GONE);
        }
        navigationFragment.setUp(R.id.navigation_drawer, drawerLayout, toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Of the four callbacks, only the single-View ones act: onDrawerOpened makes the pager
        // unclickable and onDrawerClosed makes it clickable again.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View v, float slideOffset) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerOpened(View v) {
                viewPager.setClickable(false);
            }

            @Override
            public void onDrawerClosed(View v) {
                viewPager.setClickable(true);
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationBack();
            }
        });
        // Opens the address manager with request code 110, whose result onActivityResult handles.
        // It locks the drawer closed until a back path unlocks it, and shows the network dialog
        // when offline.
        titleLayout.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Ignores the tap while the drawer is open.
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                    return;
                }
                if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                    Intent intent = new Intent(MainActivity.this, MyLocationActivity.class);
                    startActivityForResult(intent, 110);
                    overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkDialog();
                }
            }
        });
        // Checks network, then location permission, then GPS. Each failing step diverts to the
        // network dialog, the permission request (answered under code 1004 in
        // onRequestPermissionsResult) or the GPS settings dialog.
        locationImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting locationRequested makes the next address update move the pager to item
                // 1.
                openedFromWidget = false;
                locationRequested = true;
                if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                    if (RuntimePermissions.checkAccessLocationPermission(getActivityContext())) {
                        if (isGpsEnabled()) {
                            showProgressDialog(getString(R.string.alert_detecting_data));
                            requestLocation();
                        } else {
                            showGpsSettingsDialog();
                        }
                    } else {
                        RuntimePermissions.requestLocationPermission(getActivityContext());
                    }
                } else {
                    showNetworkDialog();
                }
            }
        });

        // A gift ad needs a connection; when offline, openWifiSettingsIfOffline opens Wi-Fi
        // settings with request code 115 instead.
        giftImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (WeatherUtils.isNetworkAvailable(getActivityContext())) {
                    showGiftAd();
                } else {
                    openWifiSettingsIfOffline();
                }
            }
        });

        // The lock control starts hidden; its handler re-reads KEY_LOCK_SCREEN on every tap rather
        // than trusting the field.
        lockHomeLayout.setVisibility(View.GONE);
        lockHomeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lockScreenEnabled = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivityContext());
                if (!lockScreenEnabled) {
                    // Enabling the lock screen needs overlay permission; without it, the
                    // permission is requested, and the 1102 branch of onActivityResult performs
                    // the same enabling steps once the permission is present.
                    if (WeatherUtils.canDrawOverlays(MainActivity.this)) {
                        preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivityContext());
                        lockImageView.setImageResource(R.drawable.ic_lock_home);
                        lockListener.onSettingChanged(true, "LOCK_HOME");
                        Toast.makeText(getActivityContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                        startLockService();
                    } else {
                        WeatherUtils.requestOverlayPermission(MainActivity.this);
                    }

                } else {
                    showLockScreenOffDialog();
                }
            }
        });
    }

    /**
     * Loads every ad placement in turn, each starting with its retry_0 unit. Each placement's
     * listener falls back to its retry_1 and then retry_2 unit on failure.
     */
    private void loadAds() {
        if (FeatureFlags.networkWeatherLoad && UtilsLib.isNetworkConnect(getActivityContext())) {
            new Thread(() -> {
                loadMainBanner(getString(R.string.banner_id_main_retry_0));
                loadDialogBanner(getString(R.string.banner_medium_ad_dialog_retry_0));
                loadPageBanner(getString(R.string.banner_medium_ad_page_retry_0));
                loadGiftAd(getString(R.string.interstitial_gift_retry0));
                loadFullScreenAd();
            }).run();
        }
    }

    /**
     * Creates the back-navigation interstitial, using the test unit when FeatureFlags.testMode is
     * set. onAdClosed requests a new ad so the next showFullScreenAd finds one loaded.
     */
    private void loadFullScreenAd() {
        if (FeatureFlags.networkWeatherLoad && UtilsLib.isNetworkConnect(getActivityContext())) {
            fullScreenAd = new InterstitialAd(this);
            if (FeatureFlags.testMode) {
                fullScreenAd.setAdUnitId(getString(R.string.interstitial_test_id));
            } else {
                fullScreenAd.setAdUnitId(getString(R.string.interstitial_full_screen));
            }
            fullScreenAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    try {
                        fullScreenAd.loadAd(AdUtils.adRequest);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                }
            });
            fullScreenAd.loadAd(AdUtils.adRequest);
        }
    }

    /**
     * Builds a new adapter over the shared addressList on every call. An offscreen limit of 4
     * keeps up to four pages on each side alive. The indicator radius is 5 dp, for example 15 px
     * at density 3.0. With two or more entries the pager opens on item 1, and selectLocation
     * likewise maps list index i to page i + 1.
     */
    private void setupViewPager() {
        try {
            pagerAdapter = new LocationPagerAdapter(getSupportFragmentManager(), addressList);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOffscreenPageLimit(4);
            pageIndicator.setViewPager(viewPager);

            float density = getResources().getDisplayMetrics().density;
            pageIndicator.setRadius(5 * density);
            pageChangeListener = new PagerIndicatorListener(viewPager, pagerAdapter, addressList);
            pageIndicator.setOnPageChangeListener(pageChangeListener);
            if (addressList.size() >= 2) {
                viewPager.setCurrentItem(1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Either shows the loaded open-app ad and leaves continueAfterSplash to its onAdClosed, or
     * continues startup immediately and hides the loading overlay. The splash view is hidden in
     * both cases.
     */
    private void showOpenAppAd() {
        if (!adsPaused && openAppAd != null && openAppAd.isLoaded()) {
            isShowingOpenAd = true;
            openAppAd.show();
        } else {
            continueAfterSplash();
            loadingLayout.setVisibility(View.GONE);
        }
        splashView.setVisibility(View.GONE);
    }

    /**
     * Called when the main banner loads so that each fragment that is already set can place it.
     */
    private void showBannerInFragments() {
        if (hourlyForecastFragment != null) hourlyForecastFragment.applyBannerAd();
        if (forecastFragment != null) forecastFragment.showBannerAd();
        if (weatherPageFragment != null) weatherPageFragment.showBannerAd();
    }

    /**
     * Performs the online branch of connectivityReceiver for a network change that arrived while
     * the activity was hidden. When still offline it only dismisses the progress dialog and leaves
     * pendingLocationRefresh set, so a later resume tries again.
     */
    private void refreshLocationData() {
        boolean isOnline = false;
        try {
            isOnline = WeatherUtils.isNetworkAvailable(MainActivity.this);
        } catch (Exception ignored) {
        }
        if (isOnline) {
            if (networkDialog != null && networkDialog.isShowing()) {
                networkDialog.dismiss();
            }
            boolean currentLocationEnabled = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
            // With current location enabled but no stored current address, an IP lookup fills it;
            // otherwise the stored list is copied and pushed through updateAddresses to rebuild
            // the pager.
            if (ApplicationModules.getCurrentAddress(getActivityContext()) == null && currentLocationEnabled) {
                requestLocationIp(true);
            } else {
                ArrayList<Address> tempAddresses = new ArrayList<>(ApplicationModules.getAddressList(getActivityContext()));
                updateAddresses(tempAddresses);
            }
            pendingLocationRefresh = false;
        } else {
            dismissProgressDialog();
        }
    }

    /**
     * Read-modify-write of the persisted cancel counter that isOverlayCancelLimitReached compares
     * against 2.
     */
    private void increaseOverlayCancelCount() {
        SharedPreference.setInt(this, "com.dordeto.weather.forecast.radarCOUNT_CANCEL_OVERLAY_PERMISSION",
                SharedPreference.getInt(this, "com.dordeto.weather.forecast.radarCOUNT_CANCEL_OVERLAY_PERMISSION", 0) + 1);
    }

    /**
     * Refills addressList in place. When online with current location enabled and no stored
     * coordinates, it starts an IP lookup with a progress dialog; when offline at launch it shows
     * the network dialog.
     */
    private void loadAddresses() {
        List<Address> adrList = ApplicationModules.getAddressList(getActivityContext());
        addressList.clear();
        addressList.addAll(adrList);
        moveAdItemToEnd(addressList);
        isCurrentLocationEnabled = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
        if (networkAvailable && isCurrentLocationEnabled) {
            Address curAddress = ApplicationModules.getCurrentAddress(getActivityContext());
            if (curAddress == null || curAddress.getGeometry() == null) {
                requestLocationIp(true);
            }
        } else if (!networkAvailable) {
            showNetworkDialog();
        }
    }

    /**
     * Refills addressList after the address manager or the radar screen reports changes. It starts
     * an IP lookup only when the first entry is the current address and has no geometry, and it
     * syncs the location button with KEY_CURRENT_LOCATION.
     */
    private void reloadAddresses() {
        List<Address> adrList = ApplicationModules.getAddressList(getActivityContext());
        addressList.clear();
        addressList.addAll(adrList);
        moveAdItemToEnd(addressList);

        if (!addressList.isEmpty()) {
            if (addressList.get(0).isCurrentAddress) {
                if (addressList.get(0).getGeometry() == null) {
                    requestLocationIp(true);
                }
            }
        }

        if (preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getActivityContext())) {
            locationImageView.setVisibility(View.VISIBLE);
        } else {
            locationImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the persisted cancel count; showNewsPermissionDialog uses this to switch news off
     * instead of prompting a third time.
     */
    private boolean isOverlayCancelLimitReached() {
        int countShow = SharedPreference.getInt(this, "com.dordeto.weather.forecast.radarCOUNT_CANCEL_OVERLAY_PERMISSION", 0);
        // Do not show permission after 2 times pressing cancel button
        return countShow >= 2;
    }

    /**
     * Settings opens the system location settings with code 116, whose result retries GPS or falls
     * back to IP. Cancel runs an IP lookup if the user pressed the location button, and otherwise
     * queues background LocationService work.
     */
    private void showGpsSettingsDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.title_gps_settings);
        dialog.setMessage(R.string.msg_gps_settings);
        dialog.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent gpsOptionsIntent = new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(gpsOptionsIntent, 116);
            }
        });
        dialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (locationRequested) {
                    requestLocationIp(true);
                } else {
                    LocationService.enqueueLocationWork(MainActivity.this, new Intent(MainActivity.this, LocationService.class));
                }
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Persists the off state and reapplies it through updateBackground, which also refreshes the
     * drawer's toggle.
     */
    private void disableAutoChangeBackground() {
        preferenceHelper.saveBooleanSPR("key_auto_change_bg", false, MainActivity.this);
        updateBackground();
    }

    /**
     * Shown by requestLocation when GPS is on but the mode is not high accuracy. Cancel clears
     * locationRequested and the progress dialog; settings opens location settings with code 116.
     */
    private void showLowAccuracyDialog() {
        try {
            final MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivityContext());
            dialog.content(R.string.lbl_alert_gps_low_accuracy_mode);
            dialog.cancelable(false);
            dialog.negativeText(R.string.button_cancel);
            dialog.onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    locationRequested = false;
                    dismissProgressDialog();
                }
            });
            dialog.positiveText(R.string.settings);
            dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    Intent gpsOptionsIntent = new Intent(
                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(gpsOptionsIntent, 116);
                }
            });
            dialog.build().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Places the preloaded dialog banner inside the exit prompt. The never-show-again checkbox is
     * written to EXIT_APP_SEL on every change; once it is true, onBack finishes directly without
     * this dialog.
     */
    private void showExitDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.msg_exit_app);
        LayoutInflater inflater = getLayoutInflater();
        View checkBoxView = inflater.inflate(R.layout.dialog_exit_app_2, null);
        LinearLayout exitBannerLayout = checkBoxView.findViewById(R.id.ll_ads_container_exit);
        AdUtils.attachBanner(exitBannerLayout, BannerHolder.dialogBannerView);
        CheckBox checkBox = checkBoxView.findViewById(R.id.cb_never_show_again);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = getSharedPreferences(
                        "com.dordeto.weather.forecast.radar.EXIT_APP_PREF", MODE_PRIVATE).edit();
                editor.putBoolean("EXIT_APP_SEL", isChecked);
                editor.apply();
            }
        });
        dialog.setView(checkBoxView);

        dialog.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Yes closes the dialog and finishes 150 ms later through finishAfterDelay.
                exitDialog.dismiss();
                finishAfterDelay();
            }

        });

        dialog.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }

        });

        exitDialog = dialog.create();
        exitDialog.show();
    }

    /**
     * Shows the interstitial on every third eligible back navigation. Counts 0, 3 and 6 show it
     * and counts 1, 2, 4 and 5 skip it. The count advances only while an ad is loaded.
     */
    private void showFullScreenAd() {
        if (FeatureFlags.networkWeatherLoad && fullScreenAd != null && fullScreenAd.isLoaded()) {
            if (interstitialShowCount == 0 || interstitialShowCount % 3 == 0) {
                fullScreenAd.show();
            }
            interstitialShowCount++;
        }
    }

    /**
     * Turning the lock screen off clears KEY_LOCK_SCREEN, swaps the icon, notifies lockListener
     * and stops ServiceLockScreen; keep does nothing.
     */
    private void showLockScreenOffDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(R.string.txt_off_lock_screen);
        dialog.setPositiveButton(getString(R.string.txt_turn_off),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivityContext());
                        lockImageView.setImageResource(R.drawable.ic_unlock_home);
                        lockListener.onSettingChanged(false, "LOCK_HOME");
                        stopLockService();
                    }
                });
        dialog.setNegativeButton(getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Stored in networkDialog so that connectivity recovery and the 115 result can dismiss it.
     * Settings opens Wi-Fi settings only when still offline.
     */
    private void showNetworkDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.network_not_found);
        builder.setMessage(R.string.msg_network_setttings);
        builder.setPositiveButton(R.string.button_settings,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openWifiSettingsIfOffline();
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.button_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setCancelable(false);
        networkDialog = builder.create();
        networkDialog.show();
    }

    /**
     * Fallback when an IP lookup yields no usable address. A null list from Preference keeps the
     * current contents; the ad entry is still ensured and the pager rebuilt.
     */
    private void loadSavedAddresses() {
        try {
            dismissProgressDialog();
            ArrayList<Address> addresses = Preference.getAddressList(this);
            if (addresses != null) {
                addressList.clear();
                addressList.addAll(addresses);
            }
            moveAdItemToEnd(addressList);
            setupViewPager();
        } catch (Exception e) {
        }
    }

    /**
     * Ticks every 100 ms over 2000 or 7000 ms, with millisUntilFinished as the remaining time. If
     * no open-app ad object exists, or it is loaded while the app is visible, the timer cancels and
     * showOpenAppAd runs at once. While a created ad is still loading, the splash hides once
     * adTimeoutMs has elapsed; for example, at millisUntilFinished = 4900 of 7000, 2100 ms have
     * passed. onFinish always ends in showOpenAppAd.
     */
    private void startSplashCountdown() {
        splashView.setVisibility(View.VISIBLE);
        final long remainTime = FeatureFlags.adsEnabled ? adTimeoutMs : adTimeoutMs + 5000;
        adCountDownTimer = new CountDownTimer(remainTime, 100L) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (openAppAd != null
                        && (openAppAd == null || !openAppAd.isLoaded() || !BaseApplication.isForeground())) {
                    if (remainTime - millisUntilFinished >= adTimeoutMs) {
                        splashView.setVisibility(View.GONE);
                    }
                } else {
                    adCountDownTimer.cancel();
                    showOpenAppAd();
                }

            }

            @Override
            public void onFinish() {
                showOpenAppAd();
            }
        }.start();
    }

    /**
     * Starts ServiceLockScreen and also switches LocationSettings on if it is off.
     */
    private void startLockService() {
        startService(new Intent(this, ServiceLockScreen.class));
        if (!LocationSettings.getInstance().isEnabled(getActivityContext())) {
            LocationSettings.getInstance().enable(getActivityContext());
        }
    }

    private void stopLockService() {
        stopService(new Intent(this, ServiceLockScreen.class));
    }

    /**
     * Each request-code block is independent and runs when its code matches;
     * super.onActivityResult is called last.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean currentLocationEnabled = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);

        // Code 115 is the return from Wi-Fi settings. Once online, it reloads the current page
        // when coordinates are known or current location is off, and otherwise locates through
        // LocationService or an IP lookup.
        if (requestCode == 115) {
            Address currentAddress = ApplicationModules.getCurrentAddress(this);
            if (WeatherUtils.isNetworkAvailable(this)) {
                if (networkDialog != null && networkDialog.isShowing()) {
                    networkDialog.dismiss();
                }
                if (RuntimePermissions.checkAccessLocationPermission(getActivityContext())) {
                    if (currentLocationEnabled && !isGpsEnabled() && firstSettings) {
                        showGpsSettingsDialog();
                    }
                }

                // && binds tighter than ||, so this reads (address with geometry) || current
                // location disabled.
                if (currentAddress != null && currentAddress.getGeometry() != null || !currentLocationEnabled) {
                    if (pagerAdapter != null) {
                        pagerAdapter.setFragmentAddress(viewPager.getCurrentItem());
                    }
                } else {
                    if (WeatherUtils.isLocationServiceEnabled(getActivityContext()) && RuntimePermissions.checkAccessLocationPermission(getActivityContext())) {
                        requestLocation();
                    } else {
                        requestLocationIp(true);
                    }
                }
            } else {
                showNetworkDialog();
            }
        }

        // Code 110 is the address manager; with RESULT_OK the intent carries extras. The indicator
        // is hidden while the adapter is rebuilt, then shown again.
        if (resultCode == Activity.RESULT_OK && requestCode == 110) {
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                reloadAddresses();
                if (pageIndicator != null) pageIndicator.setVisibility(View.GONE);
                setupViewPager();
                if (pageIndicator != null) pageIndicator.setVisibility(View.VISIBLE);
                WeatherUtils.updateWidgets(this);
            }
            if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                selectLocation(data.getStringExtra("KEY_FORMATTED_ADDRESS"));
            }
        }

        // Code 116 returns from location settings. It decides on the GPS state rather than the
        // result code, falling back to an IP lookup when GPS is still off.
        if (requestCode == 116) {
            if (isGpsEnabled()) {
                showProgressDialog(getString(R.string.alert_detecting_data));
                requestLocation();
            } else {
                requestLocationIp(true);
            }
        }

        // Code 1102 follows the overlay request; with permission granted it enables the lock
        // screen exactly as the lock control's handler does.
        if (requestCode == 1102) {
            if (!WeatherUtils.canDrawOverlays(this)) {
                lockListener.onSettingChanged(false, "LOCK_HOME");
            } else {
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivityContext());
                lockImageView.setImageResource(R.drawable.ic_lock_home);
                lockListener.onSettingChanged(true, "LOCK_HOME");
                Toast.makeText(getActivityContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockService();
            }
        }
        // Code 888 is the radar screen. It reloads addresses only if the list changed, then jumps
        // to the page whose formatted address matches ADDRESS_NAME.
        if (resultCode == Activity.RESULT_OK && requestCode == 888) {
            if (data.getExtras() != null) {
                if (data.getExtras().containsKey("ADDRESS_NAME")) {
                    if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                        reloadAddresses();
                        setupViewPager();
                        WeatherUtils.updateWidgets(this);
                    }
                    selectLocation(data.getExtras().getString("ADDRESS_NAME"));
                }
            }
        }

        if (requestCode == 1002) {
            if (WeatherUtils.canDrawOverlays(this)) {
                WeatherUtils.onOverlayPermissionGranted(this);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back handling in priority order. When the back stack holds entries it pops one, shows the
     * home views and counts toward the interstitial. When the drawer is open it closes it.
     * Otherwise it runs the rate-or-exit step.
     */
    public void onBack() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                viewPager.setVisibility(View.VISIBLE);
                optionHomeLayout.setVisibility(View.VISIBLE);
                showFullScreenAd();
                // When the back-stack count reads 1 or less after that call, the home toolbar,
                // drawer unlock, title, location button and current page are restored.
                if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setHomeBackground(false);

                    setToolbarTitle(titleText);
                    setNavIcon(getResources().getDrawable(R.drawable.ic_menu));
                    restoreLocationButton();
                    optionHomeLayout.setVisibility(View.VISIBLE);
                    setNavClickable(false);
                    if (pagerAdapter != null && viewPager != null) {
                        pagerAdapter.refreshFragment(viewPager.getCurrentItem());
                    }
                }
            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerContainer);
            } else if (shouldShowRateDialog(this, 2) || !RateHelper.showRateIfNeeded(this, 2, -1, 5, -1)) {
                SharedPreferences preferences = getSharedPreferences(
                        "com.dordeto.weather.forecast.radar.EXIT_APP_PREF", MODE_PRIVATE);
                boolean isExitApp = preferences.getBoolean(
                        "EXIT_APP_SEL", false);
                if (!isExitApp) {
                    exitApp();
                } else {
                    finish();
                }
            } else {
                waitForRateDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes null so the base class receives no saved state and the screen is always built
        // fresh.
        super.onCreate(null);
        setContentView(R.layout.activity_home);

        splashView = findViewById(R.id.rl_splash);
        splashView.setVisibility(View.VISIBLE);
        loadingLayout = findViewById(R.id.progress_loading);

        networkAvailable = WeatherUtils.isNetworkAvailable(this);

        // The open-app ad is requested only when ads are off by FeatureFlags.adsEnabled but
        // network loading is on, and only if the network was up at launch.
        if (FeatureFlags.networkWeatherLoad && !FeatureFlags.adsEnabled) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (networkAvailable) {
                        loadOpenAppAd(getString(R.string.interstitial_open_app_retry_0));
                    }
                }
            }, 0);
        }
        startSplashCountdown();

        try {
            // Makes the status bar transparent and pads main_view by the status-bar height so
            // content is not drawn beneath it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //make fully Android Transparent Status bar
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(Color.TRANSPARENT);
                LinearLayout mainView = findViewById(R.id.main_view);
                mainView.setPadding(0, ScreenUtils.getStatusBarHeight(this), 0, 0);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        UtilsLib.preventCrashError(this);

        ipLocator = new LocationDetector(this);
        firstSettings = preferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", this);
        // All five receivers are registered here and unregistered in onDestroy, so they live
        // exactly as long as the activity.
        registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        registerReceiver(addressReceiver, new IntentFilter("com.droidteam.weather.location.service"));
        registerReceiver(unlockReceiver, new IntentFilter("com.dordeto.weather.forecast.radar.unlock"));
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        // Requesting location permission
        if (networkAvailable) {
            if (RuntimePermissions.checkAccessLocationPermission(getActivityContext())) {
                if (!isGpsEnabled() && firstSettings) {
                    firstSettings = false;
                    preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getActivityContext());
                    showGpsSettingsDialog();
                } else {
                    requestLocation();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getActivityContext());
            }
        }

        updateLockService();

        // Assigned before initViews so code reached through the drawer setup can already find the
        // activity.
        instance = this;
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        initViews();
        clearOldHourlyWeather();
        // Ad loading is posted so it starts after onCreate returns and the views it touches exist.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (networkAvailable) {
                    loadAds();
                }
            }
        }, 0);
        isInForeground = true;
    }

    /**
     * isActive is cleared before the receivers go away, so IP responses arriving during teardown
     * are ignored.
     */
    @Override
    protected void onDestroy() {
        isActive = false;

        unregisterReceiver(addressReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(unlockReceiver);
        unregisterReceiver(timeTickReceiver);
        // Stops the rate-dialog polling, which would otherwise keep running after the screen.
        if (handler != null) {
            handler.removeCallbacks(exitCheckRunnable);
        }

        super.onDestroy();
    }

    /**
     * Any network error ends the detecting progress dialog.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        dismissProgressDialog();
    }

    /**
     * The pro-version prompt at the counts checkProPrompt keeps: "Get pro" opens the pro version
     * and "No, thanks" stops the prompt, both through GET_PRO_APP_VERSION_DISABLE; closing it any
     * other way leaves it to come back at the next count.
     */
    public void onProPromptDismissed() {
        new MaterialDialog.Builder(getActivityContext())
                .title(R.string.lbl_remove_ads)
                .content(R.string.lbl_get_pro_content)
                .positiveText(R.string.lbl_get_pro)
                .onPositive(new ProPromptDisableListener(this))
                .negativeText(R.string.lbl_no_thanks)
                .onNegative(new ProPromptKeepListener(this))
                .show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseApplication.setBackground();
    }

    /**
     * Code 1004 is treated as the location permission answer. Granted leads to GPS settings or
     * requestLocation; denied falls back to an IP lookup.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1004: {
                // If request is cancelled, the result arrays are empty.
                boolean finePermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (finePermissionGranted) {
                    if (!isGpsEnabled()) {
                        showGpsSettingsDialog();
                        preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getActivityContext());
                    } else {
                        requestLocation();
                    }
                } else {
                    locationRequested = false;
                    requestLocationIp(true);
                }
                break;
            }
            // Code 1010 only warns with a toast when the phone-state permission is refused.
            case 1010: {
                boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (!permissionGranted) {
                    UtilsLib.showToast(this, getString(R.string.lbl_alert_phone_state_permission_denied));
                }
            }
        }
    }

    /**
     * When the locale changed while the activity was in the background, it relaunches itself in a
     * cleared task and finishes this instance.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (shouldRestart) {
            Intent refresh = new Intent(this, MainActivity.class);
            refresh.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(refresh);
            finish();
        }
    }

    /**
     * isForeground is read before setForeground, so it reports the state from before this
     * resume. Example: stamp at 0 s and resume at 61 s reloads the current page and restamps;
     * resume at 59 s does nothing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (lastResumeTime == 0L) {
            lastResumeTime = System.currentTimeMillis();
        }
        if (!BaseApplication.isForeground()) {
            if (pendingLocationRefresh) {
                refreshLocationData();
            }
            if ((System.currentTimeMillis() - lastResumeTime) > 60000L) {
                if (pagerAdapter != null) {
                    lastResumeTime = System.currentTimeMillis();
                    pagerAdapter.updateAdjacentFragments(viewPager.getCurrentItem());
                }
            }
        }
        BaseApplication.setForeground();
    }

    /**
     * Schedules the notification alarm on every start; exceptions are logged so a scheduling
     * failure cannot stop the activity.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            startNotificationAlarm();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        isInForeground = false;
        super.onStop();
    }

    /**
     * Re-enables the title and shows the location button only while KEY_CURRENT_LOCATION is set.
     */
    private void restoreLocationButton() {
        titleLayout.setEnabled(true);
        if (preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
            locationImageView.setEnabled(true);
            locationImageView.setVisibility(View.VISIBLE);
        } else {
            locationImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps ServiceLockScreen in line with the stored KEY_LOCK_SCREEN preference.
     */
    private void updateLockService() {
        if (preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this)) {
            startLockService();
        } else {
            stopLockService();
        }
    }

    /**
     * Runs once the splash ends, from showOpenAppAd or the open-app ad's close. It starts location
     * detection, syncs the lock service, checks for OPEN_APP_SETTINGS and, when ads are off,
     * counts toward the pro prompt.
     */
    private void continueAfterSplash() {
        if (WeatherUtils.isNetworkAvailable(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getActivityContext())) {
                if (!isGpsEnabled() && showGpsSettingsPending) {
                    showGpsSettingsPending = false;
                    preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getActivityContext());
                    showGpsSettingsDialog();
                } else {
                    requestLocation();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getActivityContext());
            }
        }
        updateLockService();
        checkOpenSettings();
        if (!FeatureFlags.adsEnabled) {
            checkProPrompt();
        }
    }

    /**
     * Starts polling every 100 ms through exitCheckRunnable until RateDialogState reports that the
     * user chose to exit.
     */
    private void waitForRateDialog() {
        handler.postDelayed(exitCheckRunnable, 100L);
    }

    /**
     * Counts launches in GET_PRO_APP_VERSION unless disabled. Counts 1 and 2 do nothing; at 3 the
     * prompt fires and the count jumps to 5, so later prompts fall on 10, 15, 20 and so on.
     */
    private void checkProPrompt() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean disable = SharedPreference.getBoolean(getActivityContext(), "GET_PRO_APP_VERSION_DISABLE", false);
                if (!disable) {
                    int n = SharedPreference.getInt(getActivityContext(), "GET_PRO_APP_VERSION", 0) + 1;
                    SharedPreference.setInt(getActivityContext(), "GET_PRO_APP_VERSION", n);
                    if (n > 0 && (n == 3 || n % 5 == 0)) {
                        if (n == 3) {
                            SharedPreference.setInt(getActivityContext(), "GET_PRO_APP_VERSION", 5);
                        }
                        onProPromptDismissed();
                    }
                }
            }
        }, 500);
    }

    /**
     * Nulls the field after dismissing, so the method can be called repeatedly and
     * showProgressDialog always builds a new dialog.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted so clearing old hourly data happens after onCreate returns.
     */
    private void clearOldHourlyWeather() {
        new Handler().postDelayed(() -> ApplicationModules.getInstants().clearOldDataOfHourlyWeather(getActivityContext()), 0);
    }

    /**
     * Waits 300 / 2 = 150 ms before finishing, after the exit dialog has been dismissed.
     */
    private void finishAfterDelay() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 300 / 2);
    }

    public static MainActivity getInstance() {
        if (instance == null) {
            instance = new MainActivity();
        }
        return instance;
    }

    /**
     * Parses the response into a JsonObject first, then maps it onto LocationNetwork; malformed
     * input logs and returns null.
     */
    private LocationNetwork parseLocationNetwork(String response) {
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(response, JsonObject.class);
            return gson.fromJson(jsonObject, new TypeToken<LocationNetwork>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Case-insensitive match on formatted address; list index i maps to page i + 1. No match
     * leaves the page unchanged, and a null formatted address throws and is caught.
     */
    private void selectLocation(String locationSelected) {
        try {
            if (viewPager == null) {
                return;
            }
            for (int i = 0; i < addressList.size(); i++) {
                if (addressList.get(i).getFormatted_address().equalsIgnoreCase(locationSelected)) {
                    viewPager.setCurrentItem(i + 1);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any open progress dialog with a new one that cannot be cancelled, so only
     * dismissProgressDialog closes it.
     */
    private void showProgressDialog(String message) {
        try {
            dismissProgressDialog();
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the title with end-ellipsis first and then switches to a marquee after 3 s. Removing
     * pending callbacks makes each title change restart that wait.
     */
    public void startMarquee() {
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setSingleLine(true);
        titleView.setFocusable(true);
        if (titleHandler == null) {
            titleHandler = new Handler();
        }
        titleHandler.removeCallbacks(marqueeRunnable);
        titleHandler.postDelayed(marqueeRunnable, 3000L);
    }

    /**
     * Toolbar navigation handler. When the back stack holds entries it pops one and, if more than
     * one entry remains, keeps the back icon; otherwise it restores the home toolbar. With an
     * empty back stack it closes the drawer when it is open, and opens it otherwise.
     */
    public void onNavigationBack() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                viewPager.setVisibility(View.VISIBLE);
                optionHomeLayout.setVisibility(View.VISIBLE);
                homeImageView.setBackgroundResource(backgroundResId);

                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    setNavIcon(getResources().getDrawable(R.drawable.ic_back));
                } else {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setHomeBackground(false);
                    setNavIcon(getResources().getDrawable(R.drawable.ic_menu));
                    restoreLocationButton();
                    setToolbarTitle(titleText);
                    setNavClickable(false);
                    optionHomeLayout.setVisibility(View.VISIBLE);
                }
            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerContainer);
            } else {
                NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerContainer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces whatever sits in R.id.fragment_container. When back is true, the transaction is
     * added to the back stack before it is committed; any exception is swallowed.
     */
    public void showFragment(Fragment fragment, boolean back) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);
            if (back) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
        } catch (Exception ignored) {
            // ignored
        }
    }

    /**
     * Shows the gift interstitial only if it has loaded, then hides the gift icon; it does nothing
     * otherwise.
     */
    public void showGiftAd() {
        if (FeatureFlags.networkWeatherLoad && UtilsLib.isNetworkConnect(getActivityContext())) {
            if (BannerHolder.giftAd != null && BannerHolder.giftAd.isLoaded()) {
                BannerHolder.giftAd.show();
                giftImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps the current page to an address index through the adapter, reloading the list if it is
     * empty. An entry without coordinates gets Location(0.0, 0.0). The last item, or an ad entry
     * in a list of two or more, is replaced by the first address. The radar screen opens with code
     * 888.
     */
    public void openRadar() {
        if (pagerAdapter != null) {
            try {
                int currentItem = pagerAdapter.getRealPosition(viewPager.getCurrentItem());
                if (addressList != null && addressList.size() == 0) {
                    List<Address> adrList = ApplicationModules.getAddressList(getActivityContext());
                    addressList.clear();
                    addressList.addAll(adrList);
                    moveAdItemToEnd(addressList);
                }
                Address address = addressList.get(currentItem);
                Location location;
                if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
                    if (address == null) {
                        address = new Address();
                    }
                    location = new Location(0.0, 0.0);
                    address.setGeometry(new Geometry(location));
                }
                String location_name = "";
                try {
                    location_name = addressList.get(currentItem).getFormatted_address();
                    if (currentItem == addressList.size() - 1 || (address.isAdView() && addressList.size() >= 2)) {
                        address = addressList.get(0);
                        location_name = addressList.get(0).getFormatted_address();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent(getActivityContext(), RadarActivity.class);
                intent.putExtra("ADDRESS_NAME", location_name);
                intent.putExtra("ADDRESS_LAT", address.getGeometry().getLocation().getLat());
                intent.putExtra("ADDRESS_LNG", address.getGeometry().getLocation().getLng());
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, 888);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * Always queues LocationService work and returns true. It first warns with the low-accuracy
     * dialog when GPS is on but the location mode is not high accuracy.
     */
    public boolean requestLocation() {
        if (!isLocationModeOn() && isGpsEnabled()) {
            showLowAccuracyDialog();
        }
        LocationService.enqueueLocationWork(MainActivity.this, new Intent(MainActivity.this, LocationService.class));
        return true;
    }

    /**
     * Same launch as the title tap, without the network check.
     */
    public void openMyLocation() {
        Intent intent = new Intent(MainActivity.this, MyLocationActivity.class);
        startActivityForResult(intent, 110);
        overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * With auto-change on, shows the auto icon and asks the visible HomeFragment to refresh its
     * background. With it off, paints homeImageView with blue_background_2. The drawer toggle is
     * refreshed in both cases.
     */
    public void updateBackground() {
        if (autoChangeBgView != null) {
            if (preferenceHelper.getBooleanSPR("key_auto_change_bg", this, true)) {
                autoChangeBgView.setImageResource(R.drawable.ic_auto_change_bg);
                if (pagerAdapter != null && pagerAdapter.getFragment(viewPager.getCurrentItem()) instanceof HomeFragment) {
                    try {
                        HomeFragment fragment = (HomeFragment) pagerAdapter.getFragment(viewPager.getCurrentItem());
                        fragment.updateBackground();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } else {
                autoChangeBgView.setImageResource(R.drawable.ic_auto_change_bg_on);
                WeatherUtils.setBackgroundColor(this, R.color.blue_background_2, homeImageView);
            }
        }
        if (navigationFragment != null) {
            navigationFragment.refreshAutoChangeBg();
        }
    }

    /**
     * Routes onSupportNavigateUp through onBack, the activity's back handling, before returning the
     * base implementation's result.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBack();
        return super.onSupportNavigateUp();
    }

    /**
     * Both back entry points share the onBack logic.
     */
    @Override
    public synchronized void finishActivity() {
        onBack();
    }

    /**
     * When KEY_NOTIFICATION_ONGOING is set, repeats NotificationService every 30 * 60 * 1000 =
     * 1,800,000 ms starting now. FLAG_CANCEL_CURRENT replaces the previous PendingIntent on each
     * onStart, and the service is also started immediately.
     */
    public void startNotificationAlarm() {
        if (preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            Intent serviceIntent = new Intent(this, NotificationService.class);
            AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            manager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), 30 * 60 * 1000, pendingIntent);
            startService(new Intent(this, NotificationService.class));
        }
    }

    public void exitApp() {
        showExitDialog();
    }

    /**
     * Reads the OPEN_APP_SETTINGS extra, then after 200 ms runs onNavigationBack if the flag is
     * set, once the views have settled.
     */
    public void checkOpenSettings() {
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("OPEN_APP_SETTINGS")) {
            openAppSettingsRequested = true;
        }
        new Handler().postDelayed(() -> {
            if (openAppSettingsRequested) {
                onNavigationBack();
            }
        }, 200L);
    }

    public int getBackgroundResId() {
        return backgroundResId;
    }

    public TextView getLockTextView() {
        return lockTextView;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Strictly greater: with countRequired 2, an open count of 3 returns true and 2 returns false.
     */
    public static boolean shouldShowRateDialog(Context context, int countRequired) {
        SharedPreferences sf = context.getApplicationContext().getSharedPreferences(
                RateDialogActivity.PREFS_NAME,
                Context.MODE_PRIVATE);
        int countOpenApp = sf.getInt(RateDialogActivity.KEY_OPEN_COUNT, 0);
        return countOpenApp > countRequired;
    }

    /**
     * Returns false when a connection is active; otherwise opens Wi-Fi settings with code 115 and
     * returns true.
     */
    public boolean openWifiSettingsIfOffline() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (isConnected) {
            return false;
        }
        startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 115);
        return true;
    }

    /**
     * On KitKat and later, true only for LOCATION_MODE_HIGH_ACCURACY, and a missing setting counts
     * as off. Earlier releases need only a non-empty allowed-providers string.
     */
    @SuppressWarnings("deprecation")
    public boolean isLocationModeOn() {
        int locationMode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            try {
                locationMode = Settings.Secure.getInt(getActivityContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                locationMode = Settings.Secure.LOCATION_MODE_OFF;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;

        }
        return !TextUtils.isEmpty(Settings.Secure.getString(getActivityContext().getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
    }

    /**
     * Reports only the GPS provider, so network-only location counts as disabled.
     */
    public boolean isGpsEnabled() {
        boolean gpsEnabled = ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
        DebugLog.loge("Location enable:  " + gpsEnabled);
        return gpsEnabled;
    }

    /**
     * Polls until RateDialogState reports exit, then clears that flag, drops the handler and
     * itself, and finishes.
     */
    private Runnable exitCheckRunnable = new Runnable() {
        public void run() {
            if (RateDialogState.isExitApp()) {
                RateDialogState.setExitApp(false);
                handler.removeCallbacks(exitCheckRunnable);
                exitCheckRunnable = null;
                handler = null;
                finish();
            } else {
                handler.postDelayed(this, 100L);
            }
        }
    };

    /**
     * Gated on the feature flag, live connectivity and PreferenceHelper.canShowAdsOPA. Failure 1
     * loads retry_1, failure 2 loads retry_2, and failure 3 gives up and resets the counter.
     * onAdOpened records the show time that canShowAdsOPA reads.
     */
    private void loadOpenAppAd(final String adId) {
        if (!FeatureFlags.networkWeatherLoad) {
            return;
        }
        if (!UtilsLib.isNetworkConnect(getActivityContext())) {
            return;
        }
        if (!PreferenceHelper.canShowAdsOPA(getActivityContext())) {
            DebugLog.loge("RETURN when previous show OPA less than 10 minutes");
            return;
        }
        openAppAd = AdUtils.createInterstitial(getActivityContext(), adId, new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                DebugLog.loge("\n---\nadsId: " + adId + "\n" + "tryToReloadInterstitialOPA: " + openAppAdRetryCount + "\n---");
                if (openAppAdRetryCount < 2) {
                    openAppAdRetryCount++;
                    if (openAppAdRetryCount == 1) {
                        loadOpenAppAd(getString(R.string.interstitial_open_app_retry_1));
                    } else if (openAppAdRetryCount == 2) {
                        loadOpenAppAd(getString(R.string.interstitial_open_app_retry_2));
                    }
                } else {
                    openAppAd = null;
                    openAppAdRetryCount = 0;
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Only a show started from the splash path resumes startup here.
                if (isShowingOpenAd) {
                    isShowingOpenAd = false;
                    loadingLayout.setVisibility(View.GONE);
                    continueAfterSplash();
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                PreferenceHelper.saveTimeShowAdsOPA(getActivityContext(), System.currentTimeMillis());
                if (isOpenAppAdLoading) {
                    isOpenAppAdLoading = false;
                }
            }
        });
    }

    /**
     * Success resets the retry counter and shows the view. Failure hides it, detaches it from any
     * parent and moves to the next fallback unit, giving up after the third failure.
     */
    private void loadPageBanner(final String adId) {
        if (!FeatureFlags.networkWeatherLoad) {
            return;
        }
        if (!UtilsLib.isNetworkConnect(getActivityContext())) {
            return;
        }
        BannerHolder.pageBannerView = AdUtils.createBanner(getActivityContext(), adId,
                new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        bannerPageRetryCount = 0;
                        if (BannerHolder.pageBannerView != null) {
                            BannerHolder.pageBannerView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        if (BannerHolder.pageBannerView != null) {
                            BannerHolder.pageBannerView.setVisibility(View.GONE);
                        }
                        DebugLog.loge("\n---\nadsId: " + adId + "\n" + "tryToReloadBannerAdsPage: " + bannerPageRetryCount + "\n---");
                        if (bannerPageRetryCount < 2) {
                            if (BannerHolder.pageBannerView != null && BannerHolder.pageBannerView.getParent() != null) {
                                ((ViewGroup) BannerHolder.pageBannerView.getParent()).removeView(BannerHolder.pageBannerView);
                            }
                            bannerPageRetryCount++;
                            if (bannerPageRetryCount == 1) {
                                loadPageBanner(getString(R.string.banner_medium_ad_page_retry_1));
                            } else if (bannerPageRetryCount == 2) {
                                loadPageBanner(getString(R.string.banner_medium_ad_page_retry_2));
                            }
                        } else {
                            bannerPageRetryCount = 0;
                        }
                    }
                });
    }

    /**
     * The gift icon stays hidden until an ad loads. Loading is skipped when canShowAdsGift
     * refuses; onAdOpened records the show time it reads. Fallback units are tried up to retry2.
     */
    private void loadGiftAd(final String adId) {
        giftImageView.setVisibility(View.GONE);
        if (!FeatureFlags.networkWeatherLoad) {
            return;
        }
        if (!UtilsLib.isNetworkConnect(getActivityContext())) {
            return;
        }
        if (!PreferenceHelper.canShowAdsGift(getActivityContext())) {
            DebugLog.loge("RETURN when previous show Gift less than 2 minutes");
            return;
        }
        BannerHolder.giftAd = AdUtils.createInterstitial(getActivityContext(), adId,
                new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        giftImageView.setVisibility(View.VISIBLE);
                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        DebugLog.loge("\n---\nadsId: " + adId + "\n" + "tryToReloadInterstitialGift: " + giftRetryCount + "\n---");
                        if (giftRetryCount < 2) {
                            giftRetryCount++;
                            if (giftRetryCount == 1) {
                                loadGiftAd(getString(R.string.interstitial_gift_retry1));
                            } else if (giftRetryCount == 2) {
                                loadGiftAd(getString(R.string.interstitial_gift_retry2));
                            }
                        } else {
                            BannerHolder.giftAd = null;
                            giftRetryCount = 0;
                            giftImageView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        PreferenceHelper.saveTimeShowAdsGift(getActivityContext(), System.currentTimeMillis());
                    }
                });
    }

    /**
     * Supplies BannerHolder.dialogBannerView, which showExitDialog places in the exit prompt. It
     * uses the same three-unit fallback as the other placements.
     */
    private void loadDialogBanner(final String adId) {
        if (!FeatureFlags.networkWeatherLoad) {
            return;
        }
        if (!UtilsLib.isNetworkConnect(getActivityContext())) {
            return;
        }
        BannerHolder.dialogBannerView = AdUtils.createBanner(getActivityContext(), adId,
                new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        dialogBannerRetryCount = 0;
                        if (BannerHolder.dialogBannerView != null) {
                            BannerHolder.dialogBannerView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        if (BannerHolder.dialogBannerView != null) {
                            BannerHolder.dialogBannerView.setVisibility(View.GONE);
                        }
                        DebugLog.loge("\n---\nadsId: " + adId + "\n" + "tryToReloadBannerDialogQuitApp: " + dialogBannerRetryCount + "\n---");
                        if (dialogBannerRetryCount < 2) {
                            if (BannerHolder.dialogBannerView != null && BannerHolder.dialogBannerView.getParent() != null) {
                                ((ViewGroup) BannerHolder.dialogBannerView.getParent()).removeView(BannerHolder.dialogBannerView);
                            }
                            dialogBannerRetryCount++;
                            if (dialogBannerRetryCount == 1) {
                                loadDialogBanner(getString(R.string.banner_medium_ad_dialog_retry_1));
                            } else if (dialogBannerRetryCount == 2) {
                                loadDialogBanner(getString(R.string.banner_medium_ad_dialog_retry_2));
                            }
                        } else {
                            dialogBannerRetryCount = 0;
                        }
                    }
                });
    }

    /**
     * Supplies the home banner; on load it asks each fragment to show it, and on failure it falls
     * back to the next of three units.
     */
    private void loadMainBanner(final String adId) {
        if (!FeatureFlags.networkWeatherLoad) {
            return;
        }
        BannerHolder.mainBannerView = AdUtils.createHomeBanner(getActivityContext(), adId, new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                bannerRetryCount = 0;
                if (BannerHolder.mainBannerView != null) {
                    BannerHolder.mainBannerView.setVisibility(View.VISIBLE);
                }
                showBannerInFragments();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (BannerHolder.mainBannerView != null) {
                    BannerHolder.mainBannerView.setVisibility(View.GONE);
                }
                DebugLog.loge("\n---\nadsId: " + adId + "\n" + "tryToReloadBannerAds: " + bannerRetryCount + "\n---");
                if (bannerRetryCount < 2) {
                    if (BannerHolder.mainBannerView != null && BannerHolder.mainBannerView.getParent() != null) {
                        ((ViewGroup) BannerHolder.mainBannerView.getParent()).removeView(BannerHolder.mainBannerView);
                    }
                    bannerRetryCount++;
                    if (bannerRetryCount == 1) {
                        loadMainBanner(getString(R.string.banner_id_main_retry_1));
                    } else if (bannerRetryCount == 2) {
                        loadMainBanner(getString(R.string.banner_id_main_retry_2));
                    }
                } else {
                    bannerRetryCount = 0;
                }
            }
        });
    }

    /**
     * Stores the title so back navigation can restore it, and restarts the delayed marquee.
     */
    public void setToolbarTitle(String title) {
        titleView.setText(title);
        startMarquee();
        this.titleText = title;
    }

    /**
     * Skips when a lookup is already running or the device is offline; showDialog controls the
     * detecting progress dialog.
     */
    private void requestLocationIp(boolean showDialog) {
        if (ipLocator.isDetecting()) {
            return;
        }
        if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
            DebugLog.loge("requestLocationIP");
            if (showDialog) {
                showProgressDialog(getString(R.string.alert_detecting_data));
            }
            ipLocator.detectLocation(getActivityContext());
        }
    }

    public void setLocationClickable(boolean clickable) {
        locationLayout.setClickable(clickable);
        titleLayout.setClickable(clickable);
    }

    /**
     * Stores and shows the image only while auto-change is on; otherwise keeps the solid blue
     * background.
     */
    public void setBackgroundRes(int resId) {
        if (preferenceHelper.getBooleanSPR("key_auto_change_bg", this, true)) {
            backgroundResId = resId;
            homeImageView.setImageResource(resId);
        } else {
            WeatherUtils.setBackgroundColor(this, R.color.blue_background_2, homeImageView);
        }
    }

    /**
     * For a failed IP lookup, if no stored address with coordinates exists, falls back to saved
     * addresses and toasts the error message.
     */
    @Override
    public void onError(RequestType type, int statusCode, String result) {
        super.onError(type, statusCode, result);
        if (type.equals(RequestType.CURRENT_LOCATION_IP) && isActive) {
            dismissProgressDialog();
            Address address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS",
                    new TypeToken<Address>() {
                    }.getType(), getActivityContext());
            if (address == null || address.getGeometry() == null) {
                loadSavedAddresses();
                UtilsLib.showToast(this, result);
            }
        }
    }

    /**
     * Refills addressList after a location-service broadcast, refreshing the adapter or creating
     * it if none exists. It jumps to page 1 when the user asked for location or the pager still
     * shows a wrap-around copy, and reloads page 1 whenever it is current.
     */
    private BroadcastReceiver addressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismissProgressDialog();
            List<Address> myAddresses = ApplicationModules.getInstants().getAddressList(context);
            addressList.clear();
            addressList.addAll(myAddresses);
            moveAdItemToEnd(addressList);
            if (pagerAdapter == null) {
                setupViewPager();
            } else {
                pagerAdapter.refreshData();
            }
            // Page 0 is a wrap-around copy: a pager left there by a one-page list moves to page 1.
            if (viewPager != null && addressList.size() >= 2 && (locationRequested || viewPager.getCurrentItem() == 0)) {
                viewPager.setCurrentItem(1);
            }
            if (viewPager.getCurrentItem() == 1) {
                pagerAdapter.setFragmentAddress(1);
            }
        }
    };

    /**
     * Always stores resId. With auto-change on it also hides the location button, pager and home
     * options, which onBack and onNavigationBack show again.
     */
    @TargetApi(16)
    public void setBackgroundAndHideViews(int resId) {
        backgroundResId = resId;
        if (preferenceHelper.getBooleanSPR("key_auto_change_bg", this, true)) {
            homeImageView.setBackgroundResource(resId);
            locationImageView.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
            optionHomeLayout.setVisibility(View.GONE);
        } else {
            WeatherUtils.setBackgroundColor(this, R.color.blue_background_2, homeImageView);
        }
    }

    /**
     * Moves the first ad entry to the end, or appends a new ad entry if there is none. For
     * example, [ad, A, B] becomes [A, B, ad] and [A] becomes [A, ad]. A null argument only
     * replaces the local reference, so the caller's list stays null.
     */
    private void moveAdItemToEnd(ArrayList<Address> adrList) {
        try {
            Address addressAd = null;
            if (adrList == null) {
                adrList = new ArrayList<>();
            }
            for (int i = 0; i < adrList.size(); i++) {
                Address address = adrList.get(i);
                if (address.isAdView()) {
                    addressAd = address;
                    adrList.remove(i);
                    break;
                }
            }

            if (addressAd != null) {
                adrList.add(addressAd);
            } else {
                adrList.add(new Address(getString(R.string.txt_advertisement), true));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }

    }

    public void setNavIcon(Drawable icon) {
        toolbar.setNavigationIcon(icon);
    }

    /**
     * false restores the stored background, or bg1 when none is stored yet; true shows the
     * search-location background.
     */
    public void setHomeBackground(boolean clear) {
        if (!clear) {
            if (backgroundResId != 0) {
                homeImageView.setBackgroundResource(backgroundResId);
            } else {
                homeImageView.setBackgroundResource(R.drawable.bg1);
            }
        } else {
            homeImageView.setBackgroundResource(R.drawable.bg_search_location);
        }
    }

    /**
     * Only marks the restart; onRestoreInstanceState performs it.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            shouldRestart = true;
        }
    };

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips the sticky broadcast replayed at registration, so only real connectivity
            // changes are handled.
            if (isInitialStickyBroadcast()) {
                return;
            }

            boolean isOnline = false;
            try {
                isOnline = WeatherUtils.isNetworkAvailable(MainActivity.this);
            } catch (Exception ignored) {
            }

            try {
                // While hidden, the work is deferred to onResume through pendingLocationRefresh.
                if (!BaseApplication.isForeground()) {
                    pendingLocationRefresh = true;
                    return;
                }
                if (isOnline) {
                    pendingLocationRefresh = false;
                    if (networkDialog != null && networkDialog.isShowing()) {
                        networkDialog.dismiss();
                    }
                    boolean currentLocationEnabled = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
                    if (ApplicationModules.getCurrentAddress(getActivityContext()) == null && currentLocationEnabled) {
                        requestLocationIp(true);
                    } else {
                        ArrayList<Address> tempAddresses = new ArrayList<>(ApplicationModules.getAddressList(getActivityContext()));
                        updateAddresses(tempAddresses);
                    }
                } else {
                    dismissProgressDialog();
                    Toast.makeText(getActivityContext(), getActivityContext().getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Syncs the lock icon with the stored preference and refreshes the drawer through its
     * onResume.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                lockImageView.setImageResource(R.drawable.ic_lock_home);
            } else {
                lockImageView.setImageResource(R.drawable.ic_unlock_home);
            }
            if (navigationFragment != null) {
                navigationFragment.onResume();
            }
        }
    };
    /**
     * ACTION_TIME_TICK arrives once a minute and only reaches receivers registered in code, as
     * this one is in onCreate.
     */
    public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BannerHolder.timeTickHandler.onTimeTick();
        }
    };

    /**
     * Handles IP lookups whose text contains country_code. The address name becomes city and
     * country joined by a comma, such as "Paris,France". If parsing fails, the existing address is
     * kept and an empty name becomes txt_current_location. The current weather is marked for
     * update and the pager is refreshed; all errors are swallowed.
     */
    @Override
    public void onResponse(RequestType type, String result, String requestTag) {
        super.onResponse(type, result, requestTag);
        try {
            if (type.equals(RequestType.CURRENT_LOCATION_IP) && isActive && result.contains("country_code")) {
                locationImageView.setVisibility(View.VISIBLE);
                LocationNetwork locationNetwork = parseLocationNetwork(result);
                Address address = ApplicationModules.getCurrentAddress(getActivityContext());
                if (address == null) {
                    address = new Address();
                }
                try {
                    address.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                    address.setGeometry(new Geometry(new Location(locationNetwork.getLatitude(), locationNetwork.getLongitude())));
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", getActivityContext());
                } catch (Exception exceptLocationNetwork) {
                    if (address.getFormatted_address() == null || address.getFormatted_address().isEmpty()) {
                        address.setFormatted_address(getString(R.string.txt_current_location));
                    }
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", getActivityContext());
                }
                PreferenceHelper.saveKeyWeatherDataCurAllChange(getActivityContext(), ApplicationModules.IS_NEED_UPDATE_CURRENT);
                List<Address> myAddresses = ApplicationModules.getAddressList(getActivityContext());
                addressList.clear();
                addressList.addAll(myAddresses);
                moveAdItemToEnd(addressList);
                dismissProgressDialog();
                if (pagerAdapter == null) {
                    setupViewPager();
                } else {
                    pagerAdapter.refreshData();
                }
                if (viewPager != null && addressList.size() >= 2 && (locationRequested || viewPager.getCurrentItem() == 0)) {
                    locationRequested = false;
                    viewPager.setCurrentItem(1);
                }
                if (viewPager.getCurrentItem() == 1) {
                    pagerAdapter.setFragmentAddress(1);
                }
                if (openedFromWidget) {
                    selectLocation(widgetLocation);
                }
            }
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Prompts for overlay permission only while news is enabled and the permission is missing, and
     * never while a prompt is already showing. After two cancels with needRequest set, news is
     * switched off instead.
     */
    public void showNewsPermissionDialog(boolean needRequest) {
        if (NewsPreferences.isNewsEnabled(getActivityContext())) {
            if (!WeatherUtils.canDrawOverlays(this)) {
                if (overlayPermissionDialog != null && overlayPermissionDialog.isShowing()) {
                    return;
                }
                if (isOverlayCancelLimitReached() && needRequest) {
                    NewsPreferences.setNewsEnabled(getActivityContext(), false);
                    return;
                }
                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivityContext());
                builder.title(R.string.lbl_today_weather_news);
                builder.content(R.string.lbl_description_today_weather_news_permission);
                builder.negativeText(R.string.button_cancel);
                builder.onNegative((dialog, which) -> increaseOverlayCancelCount());
                builder.positiveText(R.string.lbl_grant);
                builder.onPositive((dialog, which) ->
                        RuntimePermissions.requestOverlayPermission(MainActivity.this)
                );
                overlayPermissionDialog = builder.build();
                overlayPermissionDialog.show();
            }
        }
    }

    /**
     * Only updates the lock icon; the preference is written by the callers.
     */
    @Override
    public void onSettingChanged(boolean enable, String key) {
        if (enable) {
            lockImageView.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImageView.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    /**
     * Required before any lock toggle, since the lock handlers call lockListener directly.
     */
    public void setLockListener(SettingsChangeListener lockListener) {
        this.lockListener = lockListener;
    }

    /**
     * Ensures the ad entry, then replaces addressList and rebuilds the pager; a widget launch
     * reselects its address afterwards.
     */
    public void updateAddresses(ArrayList<Address> tempAddresses) {
        moveAdItemToEnd(tempAddresses);
        if (tempAddresses != null) {
            addressList.clear();
            addressList.addAll(tempAddresses);
            setupViewPager();
            if (openedFromWidget) {
                selectLocation(widgetLocation);
            }
        }
    }

    /**
     * Item 0 opens the address manager with code 110 when online; item 1 jumps to page 1.
     */
    @Override
    public void onPositionSelected(int position) {
        switch (position) {
            case 0:
                if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                    Intent intent = new Intent(MainActivity.this, MyLocationActivity.class);
                    startActivityForResult(intent, 110);
                    overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkDialog();
                }
                break;
            case 1:
                viewPager.setCurrentItem(1);
                break;
        }
    }

    public void setNavClickable(boolean clickable) {
        if (clickable) {
            locationLayout.setClickable(false);
            titleLayout.setClickable(false);
        } else {
            locationLayout.setClickable(true);
            titleLayout.setClickable(true);
        }
    }

}
