/*
 * Builds a floating dialog with current weather for the first saved address, a turn-off hint, a
 * settings link and an optional banner. show inflates the layout and binds its views, then sets up
 * the window. It fills the content from stored weather and only then displays the dialog.
 * updateContent dismisses it instead when no address or weather can be read. Click handlers wired
 * by WeatherNewsDialog_ViewBinding open the main activity or the settings screen, or just close
 * the dialog. The caller's dismiss listener is expected to call unbind, as GetDataService does, to
 * release the bound views.
 */
package com.dordeto.weather.forecast.radar.news;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.text.html.builder.HtmlBuilder;

import com.dordeto.weather.forecast.radar.MainActivity;
import com.dordeto.weather.forecast.radar.database.ApplicationModules;
import com.dordeto.weather.forecast.radar.utils.AdUtils;
import com.dordeto.weather.forecast.radar.utils.DateFormatter;
import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.dordeto.weather.forecast.radar.models.location.Address;
import com.dordeto.weather.forecast.radar.models.weather.Currently;
import com.dordeto.weather.forecast.radar.models.weather.DataDay;
import com.dordeto.weather.forecast.radar.models.weather.WeatherEntity;
import com.dordeto.weather.forecast.radar.network.BaseApplication;
import com.dordeto.weather.forecast.radar.pro.R;
import com.dordeto.weather.forecast.radar.service.LockScreen;
import com.dordeto.weather.forecast.radar.weather.customview.TextViewIos;
import com.google.android.gms.ads.AdView;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class WeatherNewsDialog {

    /**
     * Null before show, after dismissDialog and when content could not be filled; isShowing and
     * show rely on this.
     */
    private Dialog dialog;
    private Context context;
    private Address address;
    private Unbinder unbinder;
    private WeatherEntity weatherEntity;
    private Currently currently;
    /**
     * Milliseconds added to the current time when the date and hour are formatted.
     */
    private int timezoneOffset = 0;
    /**
     * These view fields are package-private so WeatherNewsDialog_ViewBinding can assign them and
     * later clear them.
     */
    ImageView ivBackgroundWeatherNews;
    TextView tvAddressName;
    TextView tvDate;
    TextView tvHour;
    TextView tvHourType;
    TextViewIos tvTemperature;
    TextView tvTypeTemperature;
    ImageView ivSummary;
    TextView tvSummary;
    TextView tvWind;

    TextView tvRainProbability;

    TextView tvMaxTemperature;
    TextView tvMinTemperature;
    TextView tvLinkToAppSettings;
    LinearLayout llAdsWeatherNews;
    LinearLayout llTurnOffFeature;
    LinearLayout llContentNews;
    CardView containerWeatherNews;

    private void stopLockScreen() {
        // Stops the lock screen service only while it runs. A failure is logged and ignored so
        // that closing the dialog carries on.
        if (WeatherUtils.isServiceRunning(context, LockScreen.class)) {
            try {
                context.stopService(new Intent(context, LockScreen.class));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even before the dialog was shown, so show() leaves out a dialog whose content
        // failed; a second call does nothing.
        dialog = null;
    }


    /**
     * The main activity starts only when the app is in the background. NEW_TASK is needed from a
     * non-activity context, and CLEAR_TOP brings an existing instance to the top.
     */
    private void openMainActivity() {
        stopLockScreen();
        if (!BaseApplication.isForeground()) {

            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }

    }

    private void resizeLayouts() {
        // The content is 285 dp tall while the turn-off hint is allowed and 255 dp after, matching
        // the base in setBackgroundHeight. The card is fixed at 326 dp wide. The casts require
        // both views to sit in RelativeLayout parents.
        int bgHeight = NewsPreferences.isTurnOffHintAllowed(context) ? 285 : 255;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) llContentNews.getLayoutParams();
        layoutParams.height = UtilsLib.convertDPtoPixel(context, bgHeight);
        llContentNews.setLayoutParams(layoutParams);


        layoutParams = (RelativeLayout.LayoutParams) containerWeatherNews.getLayoutParams();
        layoutParams.width = UtilsLib.convertDPtoPixel(context, 326);
        containerWeatherNews.setLayoutParams(layoutParams);
    }


    /**
     * Any exception during setup is only logged, leaving the dialog unshown.
     */
    public void show(Context context, DialogInterface.OnDismissListener listener) {
        try {
            this.context = context;
            LayoutInflater li = LayoutInflater.from(context);
            View container = li.inflate(R.layout.view_weather_news, null);
            // Fills the view fields, which unbind later clears.
            unbinder = ButterKnife.bind(this, container);
            //------------
            HtmlBuilder htmlBuilder = new HtmlBuilder();
            HtmlBuilder.Font font = htmlBuilder.font();
            font.color(Color.WHITE);
            font.text(context.getString(R.string.lbl_turn_off_feature_description));
            font.close().append(" ");
            htmlBuilder.br();
            font = htmlBuilder.font();
            font.color(Color.parseColor("#42A8D0"));
            font.text(context.getString(R.string.lbl_app_settings));
            font.close();
            String htmlString = htmlBuilder.toString();
            // FROM_HTML_MODE_LEGACY is used on API 24 and up; older versions take the one-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvLinkToAppSettings.setText(Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY));
            } else {
                tvLinkToAppSettings.setText(Html.fromHtml(htmlString));
            }

            //------------
            dialog = new Dialog(this.context
            );
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
            dialog.getWindow().setBackgroundDrawable(colorDrawable);
            // Back presses and outside touches do not close it; only the buttons and the second
            // tap on the background do.
            dialog.setCancelable(false);
            dialog.setContentView(container);
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.setOnDismissListener(listener);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // Attributes are copied first so other window settings are kept; the window is then
            // full width, wraps its height and is centered.
            params.copyFrom(dialog.getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(params);
            // Content is filled before show(); when updateContent has dismissed the dialog, it is
            // not shown.
            updateContent();
            if (dialog == null) {
                return;
            }
            dialog.show();
            // Visibility is decided before the count is raised: with 9 stored the hint shows and
            // the count becomes 10, so it is hidden the next time.
            if (NewsPreferences.isTurnOffHintAllowed(context)) {
                llTurnOffFeature.setVisibility(View.VISIBLE);
            } else {
                llTurnOffFeature.setVisibility(View.GONE);
            }
            NewsPreferences.incrementTurnOffCount(this.context);
            // The date is saved only once the dialog has actually been shown.
            NewsPreferences.saveFlagDate(this.context);

        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void unbind() {
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    /**
     * Counts taps on the background image and is never reset, so the second tap and every later
     * one open the app.
     */
    int containerClickCount = 0;

    /**
     * The first tap does nothing; the second opens the main activity and closes the dialog.
     */
    void onClickContainer() {
        containerClickCount++;
        if (containerClickCount >= 2) {
            openMainActivity();
            dismissDialog();
        }
    }

    void onGotIt() {
        dismissDialog();
    }

    void onMoreDetails() {
        openMainActivity();
        dismissDialog();
    }

    /**
     * The dialog closes before the activity starts, and the extra asks the main activity to open
     * its settings. As in openMainActivity, nothing starts while the app is in the foreground.
     */
    void onOpenAppSettings() {
        stopLockScreen();
        dismissDialog();
        if (!BaseApplication.isForeground()) {

            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("OPEN_APP_SETTINGS", "OPEN_APP_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    /**
     * With the hint allowed, the background grows to 285 + 103 = 388 dp to make room for the
     * banner. A null banner leaves the layout unchanged.
     */
    public void showAd(AdView adView) {
        if (adView != null) {
            AdUtils.attachBanner(llAdsWeatherNews, adView);
            setBackgroundHeight(103);
        }
    }

    /**
     * extraHeightDp is extra height in dp on top of the 255 or 285 dp base.
     */
    public void setBackgroundHeight(int extraHeightDp) {

        // The cast requires the background image to sit in a FrameLayout.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ivBackgroundWeatherNews.getLayoutParams();
        int bgHeight = NewsPreferences.isTurnOffHintAllowed(context) ? 285 : 255;
        layoutParams.height = UtilsLib.convertDPtoPixel(context, bgHeight + extraHeightDp);
        ivBackgroundWeatherNews.setLayoutParams(layoutParams);
    }

    public void updateContent() {
        // The card stays hidden until stored data has been read. Any exception, including missing
        // stored weather or an empty daily list, dismisses the dialog.
        containerWeatherNews.setVisibility(View.GONE);
        resizeLayouts();
        List<Address> lists = ApplicationModules.getAddressList(context);
        if (lists == null || lists.isEmpty()){
            dismissDialog();
            return;
        }
        try {
            address = lists.get(0);
            weatherEntity = ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(address));
            currently = weatherEntity.getCurrently();
            final DataDay dataDay = weatherEntity.getDaily().getData().get(0);

            containerWeatherNews.setVisibility(View.VISIBLE);
            try {
                timezoneOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException ignored) {
            }


            // the current location uses the device time zone, other locations their own
            if (address.isCurrentAddress) {
                // Includes DST savings when now falls in daylight time: a raw +3600000 ms plus
                // 3600000 ms of DST gives 7200000 ms.
                int localOffset = TimeZone.getDefault().getRawOffset();
                if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                    localOffset += TimeZone.getDefault().getDSTSavings();
                }
                if (timezoneOffset != (localOffset)) {
                    timezoneOffset = (localOffset);
                }
            } else {
                // TimeZone.getTimeZone returns GMT for an unknown id, which gives an offset of 0.
                TimeZone tzWeather = TimeZone.getTimeZone(weatherEntity.getTimezone());
                int localOffset = tzWeather.getRawOffset();
                if (tzWeather.inDaylightTime(Calendar.getInstance().getTime())) {
                    localOffset += tzWeather.getDSTSavings();
                }
                if (timezoneOffset != (localOffset)) {
                    timezoneOffset = (localOffset);
                }
            }



            int currentIcon = WeatherUtils.getIconResource(currently.getIcon());
            // A summary containing "Humid" swaps the icon for the humidity drawable, while the
            // background still follows the icon code.
            if (currently.getSummary().contains("Humid")) {
                currentIcon = R.drawable.humidity;
            }

            ivBackgroundWeatherNews.setImageResource(WeatherUtils.getBackgroundRes(currently.getIcon()));
            ivSummary.setImageResource(currentIcon);



            // In 12-hour mode the hour uses hh:mm and the AM/PM marker goes in its own view;
            // otherwise that view is blank.
            tvDate.setText(DateFormatter.formatDate(context, timezoneOffset));
            tvHour.setText(DateFormatter.formatNow(timezoneOffset, "HH:mm"));
            tvHourType.setText("");
            if (WeatherUtils.is12HourFormat(context)) {
                tvHour.setText(DateFormatter.formatNow(timezoneOffset, "hh:mm"));
                tvHourType.setText(DateFormatter.formatNow(timezoneOffset, "a"));
            }
            tvSummary.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
            tvAddressName.setText(address.getFormatted_address());
            // When Fahrenheit is chosen, raw values are rounded and labelled F; for example 68.5
            // becomes 69. Otherwise each value is passed through toCelsius first, and only the
            // current temperature goes through formatTemperature.
            if (WeatherUtils.isFahrenheit(context)) {
                tvTemperature.setText(Math.round(currently.getTemperature()) + "");
                tvMinTemperature.setText(Math.round(dataDay.getTemperatureMin()) + "");
                tvMaxTemperature.setText(Math.round(dataDay.getTemperatureMax()) + "");
                tvTypeTemperature.setText("F");
            } else {
                tvTemperature.setText(WeatherUtils.formatTemperature(Math.round(WeatherUtils.toCelsius(currently.getTemperature()))));
                tvMinTemperature.setText(Math.round(WeatherUtils.toCelsius(dataDay.getTemperatureMin())) + "");
                tvMaxTemperature.setText(Math.round(WeatherUtils.toCelsius(dataDay.getTemperatureMax())) + "");
                tvTypeTemperature.setText("C");
            }


            String windSpeed = WeatherUtils.formatWindSpeed(context, currently.getWindSpeed());
            String windBearing = WeatherUtils.getWindDirection(currently.getWindBearing(), context);
            // Shown as speed, a comma, then direction.
            tvWind.setText(windSpeed + ", " + windBearing);


            // hient thi thong tin ty theo tuy chon
            StringBuilder rainProbability = new StringBuilder();
            // A probability of 0.35 gives 35%. It comes after the precipitation text in
            // parentheses, or alone once trim removes the leading space.
            if (!WeatherUtils.isPrecipTypeNone(context, currently.getPrecipType())) {
                rainProbability.append("(");
                rainProbability.append(WeatherUtils.getPrecipTypeText(context, currently.getPrecipType()));
                rainProbability.append(")");
            }
            // The chance in percent is always added, with the precipitation type in parentheses
            // before it only when that type is not hidden.
            rainProbability.append(" " + Math.round(currently.getPrecipProbability() * 100));
            rainProbability.append("%");
            tvRainProbability.setText(rainProbability.toString().trim());


        } catch (Exception e) {
            // Dismissing here clears the dialog field, so show returns without displaying a
            // half-filled view.
            dismissDialog();
            e.printStackTrace();
        }
    }
}
