/*
 * Puts a weather lock screen over other apps. onCreate inflates the lock layout. Only when
 * checkOverlayPermission finds overlay permission, adding the windows as it does so, are the views
 * wired, the weather cached in preferences shown and fresh weather requested for the first saved
 * place. onResponse parses, shows and saves that weather, while the error callbacks only stop the
 * spinner. A fully opened swipe, the unlock icon and several click targets end the service through
 * stopSelf followed by a direct onDestroy, which removes both windows.
 */
package com.dordeto.weather.forecast.radar.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dordeto.weather.forecast.radar.MainActivity;
import com.dordeto.weather.forecast.radar.adapter.LockScreenPagerAdapter;
import com.dordeto.weather.forecast.radar.database.ApplicationModules;
import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.dordeto.weather.forecast.radar.utils.AppActions;
import com.dordeto.weather.forecast.radar.utils.NotificationChecker;
import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.dordeto.weather.forecast.radar.models.location.Address;
import com.dordeto.weather.forecast.radar.models.weather.WeatherEntity;
import com.dordeto.weather.forecast.radar.network.BaseApplication;
import com.dordeto.weather.forecast.radar.network.NetworkCallback;
import com.dordeto.weather.forecast.radar.network.RequestType;
import com.dordeto.weather.forecast.radar.network.WeatherFetcher;
import com.dordeto.weather.forecast.radar.pro.R;
import com.dordeto.weather.forecast.radar.weather.CirclePageIndicatorLockScreen;
import com.dordeto.weather.forecast.radar.weather.ClickListener;
import com.dordeto.weather.forecast.radar.weather.UnlockBarListener;
import com.dordeto.weather.forecast.radar.weather.kenburnsview.KenBurnsView;
import com.daimajia.swipe.SwipeLayout;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;

import java.util.List;

/**
 * Lock screen shown as a system overlay.
 */
public class LockScreen extends Service implements Response.ErrorListener, NetworkCallback, ClickListener,
        LockScreenPagerAdapter.LockScreenListener, UnlockBarListener {
    private Context context;
    private SwipeLayout swipeLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ViewPager mViewPager;
    private KenBurnsView ivBgLockScreen;
    private CirclePageIndicatorLockScreen indicator;
    /**
     * Replaced by the first saved place on each refresh; when no place is saved, this default
     * instance or the place from an earlier refresh is used.
     */
    private Address address = new Address();
    private View lockView;
    private WindowManager windowManager;
    /**
     * Weather on screen, loaded from preferences in onCreate and replaced by every LOCK_WEATHER
     * response, including with null when parsing fails; its updated time goes into the next
     * request.
     */
    private WeatherEntity weather;
    /**
     * Built once by showWeather and reused after that; it stays null when overlay permission was
     * missing, which is why onDestroy wraps unregisterTimeReceiver in a try.
     */
    private LockScreenPagerAdapter adapter;
    /**
     * Bare view added as the 0×0 window in addOverlayViews and removed together with the lock view
     * in onDestroy.
     */
    private View mBlockView;
    private PreferenceHelper pref = new PreferenceHelper();
    /**
     * Handed to the pager adapter, and created before any view work in onCreate.
     */
    private NotificationChecker iconMapper;

    /**
     * Started, never bound: returning null refuses binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Matches the drag edge to the page: page 0 can be pulled from the left, page 1 from the
     * right, and any other page keeps the edge that was last set. Runs on every page selection.
     */
    private void getDirectionCurrent() {
        if (mViewPager.getCurrentItem() == 0)
            enableLeftSwipe();
        else if (mViewPager.getCurrentItem() == 1)
            enableRightSwipe();
    }

    /**
     * Looks views up in lockView, so it must follow the inflation in onCreate and come before
     * showWeather, which uses the pager, the indicator and the swipe layout.
     */
    private void initView() {
        swipeLayout = (SwipeLayout) lockView.findViewById(R.id.view_main_lock_screen);
        swipeRefreshLayout = (SwipeRefreshLayout) lockView.findViewById(R.id.swipe_refresh_lock_screen);
        mViewPager = (ViewPager) lockView.findViewById(R.id.viewpager_lock_screen);
        ivBgLockScreen = (KenBurnsView) lockView.findViewById(R.id.iv_bg_lock_screen);
        indicator = (CirclePageIndicatorLockScreen) lockView.findViewById(R.id.indicator_lock);
        float density = getResources().getDisplayMetrics().density;
        // Five density-independent pixels converted to pixels, e.g. 10 px at density 2.0.
        indicator.setRadius(5 * density);
        // With the layout disabled, the pull gesture starts no refresh; onCreate calls
        // refreshLocation directly instead.
        swipeRefreshLayout.setEnabled(false);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLocation();
            }
        });
        // Consumes every touch on the indicator, so tapping it does not change the page.
        indicator.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // The pager opens on page 0, so the left edge is enabled first, in line with
        // getDirectionCurrent.
        enableLeftSwipe();
    }

    /**
     * Shows the spinner and asks for the first place's weather (LOCK_WEATHER), or shows a
     * no-network toast. The spinner is cleared by onResponse, onError or onErrorResponse; weather
     * shown that is under 15 minutes old is not fetched again (onError).
     */
    private void refreshLocation() {
        swipeRefreshLayout.setRefreshing(true);
        // If the list is null or empty, the address field keeps its previous value.
        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (addressList != null && !addressList.isEmpty()) {
            address = addressList.get(0);
        }

        // Without coordinates nothing is requested.
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null ) {
            double lat = address.getGeometry().getLocation().getLat();
            double lon = address.getGeometry().getLocation().getLng();
            if (!WeatherUtils.isNetworkAvailable(this)) {
                Toast.makeText(this, getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
            } else {
                // The last argument is the updated time of the weather on screen, or 0 when none
                // has been shown yet.
                new WeatherFetcher(RequestType.LOCK_WEATHER, this).requestWeatherCached15Min(lat, lon,
                        weather == null ? 0 : weather.getUpdatedTime());
            }
        }
    }

    /**
     * PullOut slides img_background in from the left edge while the other three edges stay
     * blocked; enableRightSwipe mirrors this for the right edge.
     */
    private void enableLeftSwipe() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(true);
        swipeLayout.setRightSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
        swipeLayout.setTopSwipeEnabled(false);
    }

    private void enableRightSwipe() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(false);
        swipeLayout.setRightSwipeEnabled(true);
        swipeLayout.setTopSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
    }

    /**
     * Adds two windows. The first is the 0×0 block view of TYPE_SYSTEM_OVERLAY. The second is the
     * full-screen lock view of TYPE_SYSTEM_ALERT. From Android 8 apps may add neither type, and
     * both windows are TYPE_APPLICATION_OVERLAY. Both need overlay permission, which is why this
     * is reached only through checkOverlayPermission.
     */
    public void addOverlayViews() {
        int blockType = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        int lockType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            blockType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            lockType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        // Zero-sized, unfocusable and not touch-modal, so the block window takes no keys and lets
        // touches outside it pass to the windows behind.
        WindowManager.LayoutParams params_blockButton = new WindowManager.LayoutParams(0, 0,
                blockType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        // Same window service as the windowManager field, which onDestroy uses to remove both
        // views.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.addView(mBlockView, params_blockButton);
        // Full screen and, lacking FLAG_NOT_FOCUSABLE, able to take key focus;
        // FLAG_WATCH_OUTSIDE_TOUCH makes it receive ACTION_OUTSIDE for touches beyond its bounds.
        WindowManager.LayoutParams paramsLock = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, lockType,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
        windowManager.addView(lockView, paramsLock);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        iconMapper = new NotificationChecker(context);
        mBlockView = new View(this);
        // The window manager and the inflated lockView must exist before checkOverlayPermission,
        // because that call adds the windows.
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        lockView = inflater.inflate(R.layout.activity_lock_screen, null);

        // Adds both windows when permission is present; otherwise it opens the permission settings
        // and returns false.
        if (checkOverlayPermission()) {
            initView();
            // Weather cached in preferences, or null when none was saved, in which case
            // showWeather builds an empty adapter.
            weather = (WeatherEntity) PreferenceHelper.getObjectSPR("KEY_ADD_DATABASE_WEATHER", new TypeToken<WeatherEntity>() {
            }.getType(), context);
            // Shown before the request so that cached data is on screen while the refresh runs and
            // the adapter exists before any response arrives.
            showWeather(weather);
            refreshLocation();
            // Android 3.0 to 3.2 can only dim the system bars; from 4.0 on, the flags hide the
            // navigation bar and lay the view out full screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                lockView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                lockView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        } else {
            // Without permission no window was added, so the service simply stops.
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroy can run twice, because the click handlers call it right after stopSelf and the
        // system calls it again when the service stops; removing a view that is no longer attached
        // throws, and this catch absorbs that, as it does when the windows were never added.
        try {
            if (lockView != null && windowManager != null) {
                windowManager.removeView(lockView);
                windowManager.removeView(mBlockView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // adapter is null when permission was missing, so this call can throw.
        try {
            adapter.unregisterTimeReceiver();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Each failure callback only clears the spinner; the weather on screen stays.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    /**
     * Each handled id, except Done while KEY_LOCK_SCREEN is set, ends the lock screen with
     * stopSelf followed by a direct onDestroy, which removes the windows at once instead of when
     * the system stops the service.
     */
    @Override
    public void onItemClick(View view, boolean invert) {
        switch (view.getId()) {
            case R.id.iv_unlock:
                stopSelf();
                onDestroy();
                break;
            case R.id.tvDoneLock:
                // Done closes only while KEY_LOCK_SCREEN is false, and then broadcasts the unlock
                // action; otherwise the tap does nothing.
                if (!pref.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                    stopSelf();
                    onDestroy();
                    Intent intent = new Intent(
                            "com.dordeto.weather.forecast.radar.unlock");
                    sendBroadcast(intent);
                }
                break;
            case R.id.iv_rate_details_lock:
                stopSelf();
                onDestroy();
                AppActions.rateApp(context);
                break;
            case R.id.iv_share_details_lock:
                stopSelf();
                onDestroy();
                AppActions.shareApp(context);
                break;
            case R.id.iv_camera_lock:
                // The branch follows isAppInstalled for this package: false starts the package's
                // launch intent if one exists, and true restarts MainActivity in a fresh task
                // unless the app is in the foreground. Either way the lock screen closes
                // afterwards.
                boolean appInstalled = WeatherUtils.isAppInstalled(
                        context, "com.dordeto.weather.forecast.radar");
                if (!appInstalled) {
                    Intent launchIntent = getPackageManager()
                            .getLaunchIntentForPackage(
                                    "com.dordeto.weather.forecast.radar");
                    if (launchIntent != null) {
                        launchIntent
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(launchIntent);
                    }
                } else {
                    if (!BaseApplication.isForeground()) {
                        MainActivity act = MainActivity.getInstance();
                        act.finish();
                        Intent intent = new Intent(this, MainActivity.class);
                        // NEW_TASK with CLEAR_TASK makes the new MainActivity the root of a
                        // cleared task; NEW_TASK is also required to start an activity from a
                        // service.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }
                stopSelf();
                onDestroy();
                break;
        }
        return;
    }

    /**
     * Called by the swipe listener when the layout fully opens, and closes the screen the same way
     * the unlock icon does.
     */
    @Override
    public void onUnlock() {
        stopSelf();
        onDestroy();
    }

    /**
     * Returns whether the windows were added and adds them as a side effect, so it may run only
     * once per instance, because adding the same view twice throws. Before Android 6 the
     * permission is granted at install. From Android 6, canDrawOverlays is checked, and when it is
     * false this package's overlay settings page opens in a new task.
     */
    public boolean checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
                return false;
            } else {
                addOverlayViews();
                return true;
            }
        } else {
            addOverlayViews();
            return true;
        }
    }

    @Override
    public void onResponse(RequestType requestType, String jsonString, String loadDataTarget) {
        // Only LOCK_WEATHER responses are handled.
        if (requestType.equals(RequestType.LOCK_WEATHER)) {
            swipeRefreshLayout.setRefreshing(false);
            // A failed parse leaves null here, so the screen keeps the old weather but the next
            // refresh passes 0 as the updated time.
            weather = WeatherUtils.parseWeather(jsonString);
            if (weather != null) {
                // Stamped with the receive time, which the next refresh passes along as the cache
                // age.
                weather.setUpdatedTime(System.currentTimeMillis());
                showWeather(weather);
                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());
                    try {
                        // The key is "lat,lng" built with Double.toString, e.g. 21.03 and 105.85
                        // give "21.03,105.85", the same form NotificationService reads; a missing
                        // geometry throws and skips the save.
                        String locationKey = address.getGeometry().getLocation().getLat() +
                                "," + address.getGeometry().getLocation().getLng();

                        ApplicationModules.getInstants().saveWeatherData(this, locationKey, weather);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * The adapter is created once, the first time this runs, with the weather of that call. Later
     * calls hand their weather to refreshData, which builds the pages again, and each call also
     * registers another page listener and swipe listener.
     */
    private void showWeather(WeatherEntity weather) {
        int resIdIconBg;
        if (weather != null) {
            // The background follows the current condition icon; with null weather the previous
            // background stays.
            resIdIconBg = WeatherUtils.getBackgroundRes(weather.getCurrently().getIcon());
            ivBgLockScreen.setImageResource(resIdIconBg);
            String placeName = weather.getAddressFormatted();
            // The place name reaches the adapter only here, when it is created.
            if (adapter == null) {
                adapter = new LockScreenPagerAdapter(this, weather, placeName, this, this, this,
                        iconMapper, mViewPager);
                mViewPager.setAdapter(adapter);
                indicator.setViewPager(mViewPager);
            }
        } else {
            if (adapter == null) {
                adapter = new LockScreenPagerAdapter(this, null, null, this, this, this, iconMapper,
                        mViewPager);
                mViewPager.setAdapter(adapter);
                indicator.setViewPager(mViewPager);
            }
        }
        // Also runs on the first call, right after creation, and when the weather is null.
        adapter.refreshData(weather);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                getDirectionCurrent();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {

            @Override
            public void onStartOpen(SwipeLayout layout) {
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset,
                          int topOffset) {
                // Fades the pages as the layout is dragged in either direction: offset 0 gives
                // alpha 1, 150 px gives 0.5 and 300 px gives 0.
                mViewPager.setAlpha((300f - Math.abs(leftOffset)) / 300f);
            }

            @Override
            public void onHandRelease(final SwipeLayout layout, float xvel, float yvel) {
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
            }

            @Override
            public void onOpen(SwipeLayout layout) {
                // A fully opened drag unlocks.
                onUnlock();
            }

            @Override
            public void onClose(SwipeLayout layout) {
                // Restores full opacity when the drag falls back.
                mViewPager.setAlpha(1f);
            }
        });
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String errorDescription) {
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onUnlockBarTouch() {
        // Stops the pager, and each view group above it, from intercepting the current gesture, so
        // a drag on the unlock bar is not taken for a page swipe.
        mViewPager.requestDisallowInterceptTouchEvent(true);
    }
}
