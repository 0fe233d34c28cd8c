/*
 * Builds the side drawer's navigation and settings panel: it inflates the layout, binds each row
 * and toggle, and turns toggle changes into stored preferences, AlarmManager alarms, started
 * services and refreshes of the host MainActivity and home-screen widgets. The host activity calls
 * setUp to attach the DrawerLayout and toolbar toggle, which live in static fields so closeDrawer
 * and selectItem can reach them, and selectItem reports positions back through
 * NavigationCallbacks. The shared suppressListener flag lets onResume, onSettingChanged, the lock
 * dialog and the unlock broadcast set the lock-screen toggle without its listener acting. A
 * receiver registered in onCreate and removed in onDestroy re-syncs toggles from preferences.
 */
package com.dordeto.weather.forecast.radar.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dordeto.weather.forecast.radar.FeatureFlags;
import com.dordeto.weather.forecast.radar.MainActivity;
import com.dordeto.weather.forecast.radar.activities.NotificationSetting;
import com.dordeto.weather.forecast.radar.activities.SettingActivity;
import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.dordeto.weather.forecast.radar.models.Settings;
import com.dordeto.weather.forecast.radar.pro.R;
import com.dordeto.weather.forecast.radar.service.AlarmService;
import com.dordeto.weather.forecast.radar.service.NotificationService;
import com.dordeto.weather.forecast.radar.service.ServiceLockScreen;
import com.dordeto.weather.forecast.radar.utils.AppActions;
import com.dordeto.weather.forecast.radar.utils.LocationSettings;
import com.dordeto.weather.forecast.radar.utils.NotificationChecker;
import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.dordeto.weather.forecast.radar.weather.BannerHolder;
import com.dordeto.weather.forecast.radar.weather.SettingsChangeListener;
import com.dordeto.weather.forecast.radar.widgets.KWidgetProvider;
import com.dordeto.weather.forecast.radar.widgets.NewWidgetProviderTrans;
import com.dordeto.weather.forecast.radar.widgets.WidgetProvider;
import com.dordeto.weather.forecast.radar.widgets.WidgetProviderTrans;
import com.chanel.lib.FeedbackMailer;
import com.google.gson.reflect.TypeToken;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends BaseWeatherFragment
        implements View.OnClickListener, SettingsChangeListener {

    /**
     * Remember the position of the selected item.
     */
    private static final String SELECTED_NAVIGATION_DRAWER_POSITION = "selected_navigation_drawer_position";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationCallbacks callbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private static ActionBarDrawerToggle drawerToggle;

    /**
     * Whether the user has already opened the drawer manually. This shared preference tracks this.
     */
    private boolean drawerLearned;

    /**
     * Inflated layout from onCreateView; initViews looks up every row and toggle inside it, so
     * initViews must run after inflation.
     */
    private View rootView;
    /**
     * Static, so it is shared by every instance; setUp assigns it, and closeDrawer and selectItem
     * pass it to the drawer layout.
     */
    public static View drawerContainer;

    /**
     * Static and null until setUp runs; closeDrawer and selectItem check for null, but the
     * llLocation click uses it directly.
     */
    public static DrawerLayout drawerLayout;

    /**
     * Last position passed to selectItem; it starts at 1, the position the home row selects, and
     * is saved and restored across recreation.
     */
    private int selectedPosition = 1;

    private LinearLayout llShare, llfeedback, llReportProblem, llRate, llMoreApp, llLocation, llRemoveAds,
    llHome, llNavigation, llWeatherRadar;

    private ToggleButton tgTemperature,
            tgDistance, lockScreenToggle, dailyNotificationToggle;

    private ToggleButton tgTimeFormat;

    private ToggleButton tgNotifiOnGoing;

    private NotificationChecker notificationChecker;

    /**
     * Host activity, cast once in onCreate, so the fragment must always be hosted by MainActivity;
     * it registers and unregisters unlockReceiver and receives the lock listener.
     */
    private MainActivity mainActivity2;

    /**
     * Receives lock-screen changes from the toggle and its dialog; it is called without a null
     * check, so setSettingsListener must run before the lock toggle is used.
     */
    private SettingsChangeListener settingsListener;

    private ToggleButton dailyNewsToggle;

    private TextView weatherNewsText;

    private LinearLayout dailyNewsLayout;

    private LinearLayout notificationLayout;
    private LinearLayout unitSettingsLayout;
    private TextView changeBgText;
    private ToggleButton autoBgToggle;
    public NavigationDrawerFragment() {
    }

    /**
     * Requires the host to implement NavigationCallbacks; any other activity fails here at attach
     * time rather than on the first selection.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (NavigationCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches the rows registered with this listener in initViews; llNavigation is
        // registered too but has no case, so it falls to default and does nothing.
        switch (v.getId()) {
            case R.id.llWeatherRadar:
                closeDrawer();
                if (getContext() instanceof MainActivity) {
                    MainActivity main = (MainActivity) getContext();
                    main.openRadar();
                }
                break;
            case R.id.llHome:
                selectItem(1, true);
                closeDrawer();
                break;
            case R.id.llLocation:
                closeDrawer();
                // Locks the drawer closed while position 0 is shown, so it cannot be swiped open
                // from that screen until the lock mode is changed again.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                // Passes true, so selectItem hands drawerContainer to the drawer layout a second
                // time after closeDrawer did.
                selectItem(0, true);
                break;
            case R.id.llfeedback: {
                closeDrawer();
                // The subject joins the localized title, the literal " bggraph" and the
                // version_code string with no space before the version, e.g. "Feedback" and "12"
                // give "Feedback bggraph12".
                String subject = getString(R.string.feedback_mail_sub_str) + " bggraph" + getString(R.string.version_code);
                String message = getString(R.string.feedback_hint_str);
                FeedbackMailer.sendMail(getContext(),
                        BannerHolder.feedbackEmail,
                        subject,
                        message);
            }
            break;
            case R.id.llRemoveAds:
                closeDrawer();
                removeAds();
                break;
            case R.id.llReportProblem: {
                closeDrawer();
                // Built the same way as the feedback subject but from the report title; both
                // messages go to BannerHolder.feedbackEmail.
                String subject = getString(R.string.report_incorrect_st) + " bggraph" + getString(R.string.version_code);
                String message = getString(R.string.report_hint_str);
                FeedbackMailer.sendMail(getContext(), BannerHolder.feedbackEmail, subject, message);
            }
            break;
            case R.id.llRate:
                closeDrawer();
                AppActions.rateApp(getContext());
                break;
            case R.id.llMoreApp:
                closeDrawer();
                AppActions.openMoreApps(getContext());
                break;
            case R.id.llShare:
                closeDrawer();
                AppActions.shareApp(getActivity());
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the views exist, because initViews and the notification toggle listeners
        // ask it whether notifications are enabled.
        notificationChecker = new NotificationChecker(getContext());
        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        drawerLearned = sp.getBoolean("navigation_drawer_learned", false);

        // Restores the position written by onSaveInstanceState; on first creation it stays at 1.
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt(SELECTED_NAVIGATION_DRAWER_POSITION);
        }

        mainActivity2 = (MainActivity) getActivity();

        // Registered on the activity, not the fragment, and paired with the unregister on the same
        // activity in onDestroy.
        mainActivity2.registerReceiver(unlockReceiver, new IntentFilter("com.dordeto.weather.forecast.radar.unlock"));

        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the framework adds the returned view to container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        setHasOptionsMenu(true);
        // Toggles are seeded before their listeners are attached inside initViews, so building the
        // views schedules no alarms and writes no preferences.
        initViews();
        // Passes this fragment to MainActivity; its onSettingChanged below updates the lock toggle
        // with the listener suppressed.
        mainActivity2.setLockListener(this);

        return rootView;
    }

    @Override
    public void onDestroy() {
        mainActivity2.unregisterReceiver(unlockReceiver);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so selectItem skips the callback once the fragment has no host.
        callbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // drawerToggle is static and assigned only in setUp, so setUp must have run; items the
        // toggle does not consume fall through to the default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before the programmatic setChecked calls so the lock-screen listener returns early;
        // only that listener reads the flag, so the daily and ongoing listeners still run their
        // scheduling code if a stored value differs from the toggle.
        suppressListener = true;
        // The daily listener stores this key as the string "true" or "false", hence the parse; a
        // missing or other value reads as false.
        dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        tgNotifiOnGoing.setChecked(preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        dailyNewsToggle.setChecked(com.dordeto.weather.forecast.radar.news.NewsPreferences.isNewsEnabled(getContext()));
        // Re-reads the background preference with its listener detached, so the restore has no
        // side effects.
        refreshAutoChangeBg();
        // Cleared here because the lock listener clears the flag only when it is actually called,
        // which happens only if the checked state changed.
        suppressListener = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTED_NAVIGATION_DRAWER_POSITION, selectedPosition);
    }

    /**
     * Rebuilds PendingIntents for AlarmService with request codes 111, 112 and 113, the ones
     * scheduleAlarm uses, so the alarm manager matches and cancels them; the missing HOUR_OF_DAY
     * and MINUTE extras do not matter because extras are not part of PendingIntent matching.
     */
    private void cancelDailyAlarms() {
        Intent intent = new Intent(getActivity(), AlarmService.class);
        AlarmManager alarmManager = ((AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE));
        PendingIntent pi111 = PendingIntent.getService(getActivity(), 111, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pi111);

        PendingIntent pi112 = PendingIntent.getService(getActivity(), 112, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pi112);

        PendingIntent pi113 = PendingIntent.getService(getActivity(), 113, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pi113);
    }

    /**
     * Cancels the half-hour alarm set by startNotificationAlarm, matched through request code 0,
     * and removes the notification with id 1122.
     */
    private void cancelOngoingNotification() {
        Intent intent = new Intent(getActivity(), NotificationService.class);
        AlarmManager alarmManager = ((AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE));
        PendingIntent pi = PendingIntent.getService(getActivity(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pi);
        NotificationManagerCompat.from(getContext()).cancel(1122);
    }

    /**
     * Does nothing until setUp has stored the static drawer layout.
     */
    private void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerContainer);
        }
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        tgTimeFormat.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
    }

    public void initViews() {
        // find view by id
        TextView tvVersion = rootView.findViewById(R.id.tv_version);
        // Any lookup failure is swallowed, leaving the layout's own text in tvVersion.
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            tvVersion.setText(getResources().getString(R.string.app_version) + " " + info.versionName);
        } catch (Exception ex) {
        }

        llNavigation = rootView.findViewById(R.id.llNavigation);

        llHome = rootView.findViewById(R.id.llHome);

        llShare = rootView.findViewById(R.id.llShare);

        llfeedback = rootView.findViewById(R.id.llfeedback);

        llReportProblem = rootView.findViewById(R.id.llReportProblem);

        llRate = rootView.findViewById(R.id.llRate);

        llMoreApp = rootView.findViewById(R.id.llMoreApp);

        llLocation = rootView.findViewById(R.id.llLocation);

        llRemoveAds = rootView.findViewById(R.id.llRemoveAds);

        llWeatherRadar = rootView.findViewById(R.id.llWeatherRadar);

        LinearLayout llWebsite = rootView.findViewById(R.id.ll_website);

        tgTemperature = rootView.findViewById(R.id.tgTemperature);
        tgDistance = rootView.findViewById(R.id.tgDistance);
        tgTimeFormat = rootView.findViewById(R.id.tg_time_format_menu);
        lockScreenToggle = rootView.findViewById(R.id.tg_lock_screen);
        dailyNotificationToggle = rootView.findViewById(R.id.tg_alarm);
        tgNotifiOnGoing = rootView.findViewById(R.id.tg_notifi_ongoing);
        weatherNewsText = rootView.findViewById(R.id.tv_weather_news);
        dailyNewsLayout = rootView.findViewById(R.id.ll_daily_weather_news);
        // Both news views are hidden unconditionally; the news toggle is still looked up and bound
        // below.
        weatherNewsText.setVisibility(View.GONE);
        dailyNewsLayout.setVisibility(View.GONE);
        changeBgText = rootView.findViewById(R.id.tv_change_bg);
        changeBgText.setSelected(true);
        dailyNewsToggle = rootView.findViewById(R.id.tg_daily_weather_news);

        autoBgToggle = rootView.findViewById(R.id.tg_backround_by_weather);
        // This listener is replaced by the one refreshAutoChangeBg installs, which onResume calls,
        // so after the first resume user taps go to that copy.
        autoBgToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    try {
                        MainActivity activity = (MainActivity) getActivity();
                        // Returns without saving when detached; any exception from the cast, save
                        // or background update is ignored.
                        if (activity == null) {
                            return;
                        }
                        preferenceHelper.saveBooleanSPR("key_auto_change_bg", true, activity);
                        activity.updateBackground();
                    } catch (Exception ignore) {
                    }
                } else {
                    disableAutoChangeBg();
                }
            }
        });

        notificationLayout = rootView.findViewById(R.id.ll_notifi);
        notificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NotificationSetting.class);
                getActivity().startActivity(intent);
                // overridePendingTransition must follow startActivity to apply the custom
                // animations to this launch.
                getActivity().overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });


        unitSettingsLayout = rootView.findViewById(R.id.ll_unit_settings);
        unitSettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingActivity.class);
                // Flags this SettingActivity launch with key_resetting_unit set to true.
                intent.putExtra("key_resetting_unit", true);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });

        llWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The device language code, such as "en" or "fr", is appended to the fixed page
                // path so the page is requested per language.
                String languageCode = Locale.getDefault().getLanguage();
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://apps.example/weather-forecast/privacy-policy/" + languageCode));
                startActivity(intent);
            }
        });

        llLocation.setOnClickListener(this);

        llNavigation.setOnClickListener(this);

        llHome.setOnClickListener(this);

        llShare.setOnClickListener(this);

        llfeedback.setOnClickListener(this);

        llReportProblem.setOnClickListener(this);

        llRate.setOnClickListener(this);

        llMoreApp.setOnClickListener(this);

        llRemoveAds.setOnClickListener(this);
        // Hides the remove-ads row when FeatureFlags.adsEnabled is set; it keeps its listener but
        // cannot be tapped while gone.
        if (FeatureFlags.adsEnabled) {
            llRemoveAds.setVisibility(View.GONE);
        }
        llWeatherRadar.setOnClickListener(this);

        // Reads a Gson-serialized Settings object; TypeToken supplies the type, and a missing
        // entry falls back to a default Settings.
        Settings settings = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", new TypeToken<Settings>() {
        }.getType(), getContext());
        if (settings == null) {
            settings = new Settings();
        }

        // Captured once as final for the listeners below, so a later change to KEY_REMEMBER has no
        // effect until the views are rebuilt; while it is false, the unit and time-format
        // listeners store nothing.
        final boolean remember = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));

        // Follows the system notification permission: when off, the daily toggle cannot be tapped
        // and ongoing is unchecked; the branch below runs afterwards and overwrites the ongoing
        // state again.
        if (notificationChecker.isNotificationEnabled()) {
            dailyNotificationToggle.setClickable(true);
            tgNotifiOnGoing.setChecked(true);
        } else {
            dailyNotificationToggle.setClickable(false);
            tgNotifiOnGoing.setChecked(false);
        }

        if (remember) {
            tgTimeFormat.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
            tgTemperature.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
            tgDistance.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getActivity())));
            dailyNotificationToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_DAILY_NOTIFICATION", getActivity()));
            tgNotifiOnGoing.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING", getActivity())));
            lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
            // Defaults to true when the key is absent; the settings branch leaves this toggle at
            // its layout default.
            autoBgToggle.setChecked(preferenceHelper.getBooleanSPR("key_auto_change_bg", getActivity(), true));
        } else {
            tgTimeFormat.setChecked(settings.isTimeFormat12);
            tgTemperature.setChecked(settings.isTemperatureF);
            tgDistance.setChecked(settings.isDistanceKm);
            dailyNotificationToggle.setChecked(settings.isDailyNotification);
            tgNotifiOnGoing.setChecked(settings.isOngoingNotification);
            lockScreenToggle.setChecked(settings.isLockScreen);
        }

        tgTemperature.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (remember) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", getActivity());
                    }
                    // Cancelling and restarting the ongoing alarm removes the old notification and
                    // runs the service again at once, so it shows the new unit.
                    if (tgNotifiOnGoing.isChecked()) {
                        cancelOngoingNotification();
                        startNotificationAlarm();
                    }

                    // The shared BannerHolder listener is used without a null check, so it must be
                    // set before the toggle changes.
                    BannerHolder.temperatureListener.notifyChanged();
                }
            }
        });

        tgDistance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (remember) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", "false", getActivity());
                    }
                    BannerHolder.distanceListener.notifyChanged();
                }
            }
        });

        tgTimeFormat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (remember) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", getActivity());
                    }
                    BannerHolder.timeFormatListener.notifyChanged();
                    // Widgets redraw their flipper data in the new time format; the ongoing alarm
                    // is restarted without a cancel because FLAG_CANCEL_CURRENT on the same
                    // request code replaces the old PendingIntent.
                    refreshWidgets();
                    if (tgNotifiOnGoing.isChecked()) {
                        startNotificationAlarm();
                    }
                }
            }
        });

        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Consumes the one-shot flag: a programmatic change skips the dialog, permission
                // request and service start, and clears the flag for the next real tap.
                if (suppressListener) {
                    suppressListener = false;
                    return;
                }
                if (!isChecked) {
                    // Unchecking stores nothing yet; the dialog decides whether the lock screen
                    // stays on.
                    showLockScreenOffDialog();
                } else {
                    // Without the permission, the toggle stays checked but KEY_LOCK_SCREEN is not
                    // saved, so onResume later resets the toggle from the stored value.
                    if (WeatherUtils.canDrawOverlays(getActivity())) {
                        preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                        settingsListener.onSettingChanged(true, "LOCK_SETTINGS");
                        startLockScreen();
                    } else {
                        WeatherUtils.requestOverlayPermission(getActivity());
                    }
                }
            }
        });

        dailyNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // With notifications blocked only a toast is shown; nothing is stored or
                // scheduled, though the toggle keeps its new checked state.
                if (notificationChecker.isNotificationEnabled()) {
                    if (isChecked) {
                        // scheduleDailyAlarms cancels first, so checking again never leaves
                        // duplicate alarms.
                        scheduleDailyAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", getActivity());
                    } else {
                        cancelDailyAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }

            }
        });

        tgNotifiOnGoing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (notificationChecker.isNotificationEnabled()) {
                    if (isChecked) {
                        startNotificationAlarm();
                        // Stored as a boolean, while the daily key is stored as a string.
                        preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
                    } else {
                        cancelOngoingNotification();
                        preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }

            }
        });

        // Checking enables news and asks MainActivity for its permission dialog only if news was
        // off; unchecking goes either straight through openAppSettingsRequested or through the
        // confirmation dialog.
        dailyNewsToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (!com.dordeto.weather.forecast.radar.news.NewsPreferences.isNewsEnabled(getContext())) {
                    com.dordeto.weather.forecast.radar.news.NewsPreferences.setNewsEnabled(getContext(), true);
                    ((MainActivity) getContext()).showNewsPermissionDialog(false);
                }
            } else {
                if (com.dordeto.weather.forecast.radar.news.NewsPreferences.isNewsEnabled(getContext())) {
                    // When MainActivity has flagged a trip to app settings, news turns off without
                    // asking and the flag is reset so the next uncheck asks again.
                    if (((MainActivity) getContext()).openAppSettingsRequested) {
                        com.dordeto.weather.forecast.radar.news.NewsPreferences.setNewsEnabled(getContext(), false);
                        dailyNewsToggle.setChecked(false);
                        ((MainActivity) getContext()).openAppSettingsRequested = false;
                    } else
                        showNewsTurnOffDialog();
                }
            }
        });

    }

    public void showNewsTurnOffDialog() {
        // Re-checks the toggle until the user confirms; the listener re-entry with true finds news
        // already enabled and does nothing.
        dailyNewsToggle.setChecked(true);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
        builder.title(R.string.lbl_daily_weather_news);
        builder.content(R.string.lbl_confirm_turn_off_weather_news);
        builder.negativeText(R.string.txt_turn_off);
        // The preference is disabled before the toggle is unchecked, so the listener re-entry with
        // false finds news already off and does not reopen this dialog.
        builder.onNegative((dialog, which) -> {
            com.dordeto.weather.forecast.radar.news.NewsPreferences.setNewsEnabled(getContext(), false);
            dailyNewsToggle.setChecked(false);
        });
        builder.positiveText(R.string.txt_keep);
        MaterialDialog dialog = builder.build();
        dialog.show();
    }

    /**
     * Ads go with the pro version: "Get pro" opens its store page; either button stops the
     * pro-version prompt of MainActivity.checkProPrompt.
     */
    public void removeAds() {
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_remove_ads)
                .content(R.string.lbl_get_pro_content)
                .positiveText(R.string.lbl_get_pro)
                .onPositive(new DisableProVersionWithActionListener(this))
                .negativeText(R.string.lbl_no_thanks)
                .onNegative(new DisableProVersionListener(this))
                .show();
    }

    /**
     * Returns when detached, then sets the toggle from key_auto_change_bg, defaulting to true,
     * with the listener removed so the restore neither writes the preference nor redraws the
     * background.
     */
    public void refreshAutoChangeBg() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        autoBgToggle.setOnCheckedChangeListener(null);
        autoBgToggle.setChecked(preferenceHelper.getBooleanSPR("key_auto_change_bg", context, true));
        // Same logic as the listener in initViews but without its null check and exception guard.
        autoBgToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    preferenceHelper.saveBooleanSPR("key_auto_change_bg", true, getActivity());
                    ((MainActivity) getActivity()).updateBackground();
                } else {
                    disableAutoChangeBg();
                }
            }
        });
    }

    /**
     * Writes false and re-reads it, so the toggle ends unchecked; called from the listener it is
     * already unchecked, so setChecked fires no further callback.
     */
    private void disableAutoChangeBg() {
        preferenceHelper.saveBooleanSPR("key_auto_change_bg", false, getActivity());
        autoBgToggle.setChecked(preferenceHelper.getBooleanSPR("key_auto_change_bg", getActivity(), true));
        MainActivity main = (MainActivity) getActivity();
        main.updateBackground();
    }

    private void showLockScreenOffDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setMessage(R.string.txt_off_lock_screen);
        // The dialog is not cancelable, so the user must choose; turning off stops
        // ServiceLockScreen, stores false and informs settingsListener.
        alert.setPositiveButton(getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().stopService(new Intent(getActivity(), ServiceLockScreen.class));
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                settingsListener.onSettingChanged(false, "LOCK_SETTINGS");
            }
        });
        alert.setNegativeButton(getString(R.string.txt_keep), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Keep re-checks the toggle with suppression set, so the listener swallows the
                // change instead of starting the service again.
                suppressListener = true;
                lockScreenToggle.setChecked(true);
            }
        });
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Cancels any existing 111 to 113 alarms, then picks one minute from 6 to 10 (offset 0 to 4
     * plus 6) and one second from 0 to 58, shared by three daily alarms; offset 3 and second 20
     * give 06:09:20, 12:09:20 and 18:09:20 under request codes 111, 112 and 113.
     */
    private void scheduleDailyAlarms() {
        cancelDailyAlarms();
        int offset = new Random().nextInt(5);
        int second = new Random().nextInt(59);
        int minute = offset + 6;
        scheduleAlarm(111, 6, minute, second);
        scheduleAlarm(112, 12, minute, second);
        scheduleAlarm(113, 18, minute, second);
    }

    /**
     * Must be called by the host before the lock toggle or its dialog is used.
     */
    public void setSettingsListener(SettingsChangeListener listener) {
        settingsListener = listener;
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        // setChecked calls the temperature listener only when the value differs, so a matching
        // toggle triggers no save or notification restart.
        tgTemperature.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationCallbacks {
        /**
         * Receives the value passed to selectItem: 0 from the location row, 1 from the home row.
         */
        void onPositionSelected(int position);
    }

    /**
     * Instance used for the boolean getters and setters; string keys go through PreferenceHelper's
     * static methods instead.
     */
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    private void startLockScreen() {
        // Shows a confirmation, starts ServiceLockScreen, and turns location on through
        // LocationSettings if it is off.
        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(getActivity(), ServiceLockScreen.class);
        getActivity().startService(intent);
        if (!LocationSettings.getInstance().isEnabled(getContext())) {
            LocationSettings.getInstance().enable(getContext());
        }
    }

    /**
     * Repeats every half hour starting now with the extra "pos" = "5", and also starts
     * NotificationService directly so the notification appears without waiting; request code 0
     * ties it to cancelOngoingNotification.
     */
    private void startNotificationAlarm() {
        Intent intent = new Intent(getActivity(), NotificationService.class);
        AlarmManager alarmManager = ((AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE));
        intent.putExtra("pos", "5");
        PendingIntent pi = PendingIntent.getService(getActivity(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(),
                AlarmManager.INTERVAL_HALF_HOUR, pi);
        Intent serviceIntent = new Intent(getActivity(), NotificationService.class);
        getActivity().startService(serviceIntent);
    }

    /**
     * Tells every placed instance of the four widget providers that the adapter_view_flipper
     * collection changed; providers with no placed widgets give an empty id array.
     */
    private void refreshWidgets() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getContext());
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(new ComponentName(getContext(),
                WidgetProvider.class)), R.id.adapter_view_flipper);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(new ComponentName(getContext(),
                NewWidgetProviderTrans.class)), R.id.adapter_view_flipper);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(new ComponentName(getContext(),
                KWidgetProvider.class)), R.id.adapter_view_flipper);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(new ComponentName(getContext(),
                WidgetProviderTrans.class)), R.id.adapter_view_flipper);
    }

    /**
     * Handles the unlock broadcast registered in onCreate by resetting the lock and daily toggles
     * from their stored strings, with suppression set so the lock listener ignores the change.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            suppressListener = true;
            lockScreenToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_LOCK_SCREEN",
                    NavigationDrawerFragment.this.getActivity())));
            // Cleared in case the toggle already held the value and no change event fired.
            suppressListener = false;
            dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION",
                    NavigationDrawerFragment.this.getActivity())));
        }
    };
    /**
     * One-shot flag read only by the lock toggle listener; callers set it just before a
     * programmatic setChecked on lockScreenToggle.
     */
    private boolean suppressListener = false;

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The drawer_layout that contains this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // Both fields are static, so the last setUp call wins for every instance.
        drawerContainer = getActivity().findViewById(fragmentId);
        NavigationDrawerFragment.drawerLayout = drawerLayout;

        // ActionBarDrawerToggle ties together the proxy drawerToggle ("hamburger" icon)
        // and the drawer.
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Returns early when the fragment is not added, since getActivity below would then
                // have no activity to use.
                if (!isAdded()) {
                    return;
                }

                // navigation_drawer_learned is written once; later calls skip the preference
                // write.
                if (!drawerLearned) {
                    // The user manually opened the drawer; store this flag.
                    drawerLearned = true;
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putBoolean("navigation_drawer_learned", true)
                            .apply();
                }
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!isAdded()) {
                    return;
                }
                getActivity().supportInvalidateOptionsMenu();

            }

        };

        // Defer code dependent on restoration of previous instance state.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.syncState();
            }
        });
    }


    public void selectItem(int position, boolean closeDrawer) {
        // Records the position, passes drawerContainer to the drawer layout when asked and set up,
        // and forwards to the host only while attached.
        selectedPosition = position;

        if (drawerLayout != null && closeDrawer) {
            drawerLayout.closeDrawer(drawerContainer);
        }
        if (callbacks != null) {
            callbacks.onPositionSelected(position);
        }
    }

    @Override
    public void onSettingChanged(boolean isEnable, String tag) {
        // Lets MainActivity change the lock toggle without reopening the dialog or restarting the
        // service; cleared afterwards in case no change event fired.
        suppressListener = true;
        lockScreenToggle.setChecked(isEnable);
        suppressListener = false;
    }

    @Override
    public void onDistanceUnitChanged() {
        super.onDistanceUnitChanged();
        // Re-syncs from KEY_KM_DISTANCE; the distance listener fires only if the value changed.
        tgDistance.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getActivity())));
    }

    /**
     * Sets today's date to the given hour, minute and second, keeping the current milliseconds,
     * then repeats daily; if that time has passed today, the first trigger is tomorrow's. The
     * hour and minute travel to AlarmService as HOUR_OF_DAY and MINUTE.
     */
    private void scheduleAlarm(int requestCode, int hourOfDay, int minute, int second) {
        Intent intent = new Intent(getActivity(), AlarmService.class);
        intent.putExtra("HOUR_OF_DAY", hourOfDay);
        intent.putExtra("MINUTE", minute);
        AlarmManager alarmManager = ((AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE));

        PendingIntent pi = PendingIntent.getService(getActivity(), requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
    }
}
