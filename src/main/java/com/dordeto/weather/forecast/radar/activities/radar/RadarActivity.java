/*
 * Shows a web radar map for one location inside a WebView, with a drop-down overlay picker and a
 * banner ad. onCreate reads the stored overlay type and the intent's name and coordinates, then
 * hands them to the presenter, which calls back onAddressChanged. It then starts the banner retry
 * chain and builds the map URL. While a page loads, onPageStarted hides the WebView, shows the
 * progress panel and arms a 90-second stop. onPageFinished cancels that stop and, on the first
 * finish only, reveals the map. Later overlay changes and reloads don't reload the page: they are
 * sent to it as javascript: URLs that call the page's W object.
 */
package com.dordeto.weather.forecast.radar.activities.radar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.dordeto.weather.forecast.radar.FeatureFlags;
import com.dordeto.weather.forecast.radar.activities.radar.dropmenu.DropMenuView;
import com.dordeto.weather.forecast.radar.base.BaseActivity;
import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.dordeto.weather.forecast.radar.models.AppSettings;
import com.dordeto.weather.forecast.radar.models.radar.RadarType;
import com.dordeto.weather.forecast.radar.pro.R;
import com.dordeto.weather.forecast.radar.utils.AdUtils;
import com.dordeto.weather.forecast.radar.utils.overlay.OverlayHelper;
import com.dordeto.weather.forecast.radar.weather.BannerHolder;
import com.google.android.gms.ads.AdListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class RadarActivity extends BaseActivity implements RadarView {

    LinearLayout btnBackRadar;
    TextView tvAddressRadar;
    TextView tvTypeRadar;
    ImageView ivDropMenu;
    ImageView ivCloseRadar;
    LinearLayout btnDropMenuRadar;
    LinearLayout viewTitleRadar;
    WebView webViewRadar;
    ProgressBar progressBar;
    TextView tvProgress;
    RelativeLayout rlProgress;
    ImageView btnRadarReload;
    ImageView btnRadarGift;
    FrameLayout frDropMenuRadar;
    RelativeLayout rlContentRadar;
    LinearLayout llAdsRadar;

    /**
     * Created anew each time the menu opens, because hideDropMenu removes it from the frame.
     */
    private DropMenuView dropMenuView;
    /**
     * Toggled by toggleDropMenu, and reset directly by onRadarTypeSelected, which closes the menu
     * without going through the toggle.
     */
    private boolean menuOpen = false;
    /**
     * Set by the first onPageFinished, so the panel-hiding and WebView reveal there run only once
     * per activity.
     */
    private boolean pageLoaded = false;
    /**
     * Stay 0 unless the intent carries ADDRESS_NAME; setMapView overwrites them so that a reload
     * re-centres on the last position.
     */
    private double latitude = 0, longitude = 0;
    /**
     * Overlay key; onCreate replaces the default with the stored preference, and each menu
     * selection replaces it again.
     */
    private String radarType = OverlayHelper.defaultOverlay;
    private String addressName;
    private RadarPresenter presenter;
    private Context context;
    /**
     * Created lazily by startLoadTimeout or onPageFinished, so it is null until the first page
     * event.
     */
    private Handler handler;
    /**
     * Posted 90 s after a page starts; it stops the load and hides the progress panel but leaves
     * the WebView's visibility unchanged.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (webViewRadar != null) {
                webViewRadar.stopLoading();
                rlProgress.setVisibility(View.GONE);
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        ButterKnife.bind(this);

        context = this;
        radarType = PreferenceHelper.getRadarType(context);
        readIntentExtras();

        presenter = new RadarPresenter(context, addressName, latitude, longitude);
        presenter.setView(this);
        // start loads settings and then dispatches the address, which calls onAddressChanged on
        // this activity and writes to the bound text views.
        presenter.start();
        initPresenter();
        setupWebView();
        tvTypeRadar.setText(OverlayHelper.overlayTitle(context, radarType));
    }

    @Override
    protected void onDestroy() {
        // Exceptions are swallowed so that a failed teardown still reaches super.onDestroy. The
        // pending timeouts, the WebView and the shared banner go with the screen.
        try {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            if (BannerHolder.bannerView != null) {
                BannerHolder.bannerView.destroy();
                BannerHolder.bannerView = null;
            }
            webViewRadar.stopLoading();
            presenter.detachView();
            webViewRadar.destroy();
        } catch (Exception e) {
            //ignore errors
        }
        super.onDestroy();
    }

    void onBack() {
        onBackPressed();
    }

    /**
     * Re-centres the loaded map and re-applies the overlay through JavaScript rather than
     * reloading the page.
     */
    void onReload() {
        setMapView(latitude, longitude);
    }

    void onShowGift() {

    }

    void onShowMenuRadarOverlayType() {
        toggleDropMenu();
    }

    /**
     * Opening needs a network connection, while closing is always allowed. For example, when the
     * menu is closed and the device is offline, a toast is shown and menuOpen stays false.
     */
    private void toggleDropMenu() {
        if (!menuOpen && !UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        menuOpen = !menuOpen;
        if (menuOpen) {
            showDropMenu();
        } else {
            hideDropMenu();
        }
    }

    /**
     * Coordinates are read only when ADDRESS_NAME is present, and a missing latitude or longitude
     * defaults to 0. With no extras at all, addressName stays null and both coordinates stay 0.
     */
    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }
        if (extras.containsKey("ADDRESS_NAME")) {
            addressName = getIntent().getStringExtra("ADDRESS_NAME");
            latitude = getIntent().getDoubleExtra("ADDRESS_LAT", 0);
            longitude = getIntent().getDoubleExtra("ADDRESS_LNG", 0);
        }
    }

    /**
     * Starts the banner chain with the first ad id; loadBannerAd falls back to the retry_1 and
     * retry_2 ids on failure.
     */
    public void initPresenter() {
        btnRadarGift.setVisibility(View.GONE);
        String adsIdTry = getString(R.string.banner_radar_retry_0);
        loadBannerAd(adsIdTry);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setupWebView() {
        String url = "http://weather-maps.example/en/radar-mobile" +
                "?lat=" + latitude +
                "&lng=" + longitude +
                "&overlay=" + OverlayHelper.toOverlayParam(radarType) +
                OverlayHelper.metricQuery(getActivityContext(), radarType);

        WebSettings webSettings = webViewRadar.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webViewRadar.loadUrl(url);
        webViewRadar.setBackgroundColor(Color.TRANSPARENT);
        webViewRadar.getSettings().setSupportZoom(true);
        webViewRadar.getSettings().setAllowContentAccess(true);
        try {
            webViewRadar.onResume();
        }catch (Exception e){
            e.printStackTrace();
        }

        webViewRadar.setWebChromeClient(new WebChromeClient() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                try {
                    // Shows the load percentage, so a progress of 45 reads "45%".
                    tvProgress.setText(String.format("%d%%", newProgress));
                }catch (Exception e){
                    //ignore errors
                }
            }
        });
        webViewRadar.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    if (handler == null) {
                        handler = new Handler();
                    }
                    // The page finished, so the pending 90-second stop is cancelled.
                    handler.removeCallbacks(timeoutTask);
                }catch (Exception e){
                    //ignore errors
                }
                if (!pageLoaded) {
                    pageLoaded = true;
                    // With a zero delay, the reveal is queued on the handler to run after this
                    // callback returns, not inline.
                    handler.postDelayed(() -> {
                        if (rlProgress != null) {
                            rlProgress.setVisibility(View.GONE);
                            webViewRadar.setVisibility(View.VISIBLE);
                        }
                    }, 0);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each start hides the map, shows the progress panel and re-arms the timeout.
                webViewRadar.setVisibility(View.INVISIBLE);
                rlProgress.setVisibility(View.VISIBLE);
                startLoadTimeout();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Load and HTTP errors are only logged, so the progress panel stays until a finish
                // or the timeout.
                DebugLog.loge("");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                DebugLog.loge("");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default implementation cancels the load on certificate errors
                super.onReceivedSslError(view, handler, error);
            }
        });
    }
     /**
      * Removing the task before posting means repeated page starts replace the pending 90000 ms
      * (90 s) stop instead of stacking several.
      */
     private void startLoadTimeout() {
        if(handler == null){
            handler = new Handler();
        }
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, 90000);
    }

    /**
     * Empties the frame so the next showDropMenu adds a fresh menu view, and swaps the close icon
     * back to the drop icon.
     */
    private void hideDropMenu() {
        frDropMenuRadar.removeAllViews();
        frDropMenuRadar.setVisibility(View.GONE);
        ivCloseRadar.setVisibility(View.GONE);
        ivDropMenu.setVisibility(View.VISIBLE);
    }

    /**
     * Passes this activity as the menu's listener, so a pick arrives at onRadarTypeSelected.
     */
    private void showDropMenu() {
        frDropMenuRadar.setVisibility(View.VISIBLE);
        ivCloseRadar.setVisibility(View.VISIBLE);
        ivDropMenu.setVisibility(View.GONE);
        if (frDropMenuRadar != null) {
            dropMenuView = new DropMenuView(getActivityContext(), this);
            frDropMenuRadar.addView(dropMenuView);
        }
    }

    /**
     * Does nothing while the feature flag is off. A failure moves on through the ids: on the
     * first, the count goes 0→1 and retry_1 is tried; on the second, 1→2 and retry_2 is tried; on
     * a third, the count resets to 0 and no more attempts are made. Before each retry the failed
     * banner is detached from its parent, and a success resets the count and attaches the banner
     * to llAdsRadar.
     */
    private void loadBannerAd(String adsId) {
        if (!FeatureFlags.networkWeatherLoad) return;
        BannerHolder.bannerView = AdUtils.createBannerAd(getActivityContext(), adsId, new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (BannerHolder.bannerView != null) {
                    BannerHolder.bannerView.setVisibility(View.GONE);
                }

                DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerAdsradar: " + adRetryCount + "\n---");
                if (adRetryCount < 2) {
                    if (BannerHolder.bannerView != null && BannerHolder.bannerView.getParent() != null)
                        ((ViewGroup) BannerHolder.bannerView.getParent()).removeView(BannerHolder.bannerView);
                    adRetryCount++;
                    if (adRetryCount == 1) {
                        loadBannerAd(getString(R.string.banner_radar_retry_1));
                    } else if (adRetryCount == 2) {
                        loadBannerAd(getString(R.string.banner_radar_retry_2));
                    }
                } else {
                    adRetryCount = 0;
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adRetryCount = 0;
                if (BannerHolder.bannerView != null) {
                    BannerHolder.bannerView.setVisibility(View.VISIBLE);
                }
                AdUtils.attachBanner(llAdsRadar, BannerHolder.bannerView);
            }
        });
    }

    /**
     * Shared by every listener in the retry chain; it is reset to 0 on a load or after the last
     * failed retry.
     */
    int adRetryCount = 0;

    /**
     * Sends the page "W.store.set('overlay', 'P')", where P is the overlay parameter for the
     * layer, and then updates that overlay's metric.
     */
    void changeLayer(String layer) {

        StringBuilder command = new StringBuilder();
        command.append("W.store.set('overlay', '")
                .append(OverlayHelper.toOverlayParam(layer))
                .append("')");
        webViewRadar.loadUrl("javascript:" + command.toString());
        DebugLog.loge("changeLayer\n" + command.toString());

        changeMetric(layer);
    }

    /**
     * Skips the call when the layer has no metric; otherwise it sends
     * "W.overlays.P.setMetric('M')", built from the overlay parameter and the metric value.
     */
    void changeMetric(String layer) {
        String metric = OverlayHelper.metricValue(getActivityContext(), layer);
        if (metric.isEmpty()) {
            return;
        }
        StringBuilder command = new StringBuilder();
        command.append("W.overlays.")
                .append(OverlayHelper.toOverlayParam(layer))
                .append(".setMetric('")
                .append(metric)
                .append("')");
        webViewRadar.loadUrl("javascript:" + command.toString());
        DebugLog.loge("changeMetric:\n" + command.toString());
    }

    @Override
    public void onSettingsChanged(AppSettings settings) {

    }

    @Override
    public void onAddressChanged(String address) {
        tvAddressRadar.setText(address);
        tvTypeRadar.setText(OverlayHelper.overlayTitle(context, PreferenceHelper.getRadarType(context)));
    }

    @Override
    public void onRadarTypeSelected(RadarType type) {
        menuOpen = false;
        tvTypeRadar.setText(type.title);
        hideDropMenu();
        this.radarType = type.type;
        changeLayer(radarType);
    }

    /**
     * Stores the coordinates before re-centring the map, so a later onReload uses them; the
     * current overlay is then re-applied. Exceptions are printed and not rethrown.
     */
    public void setMapView(double latitude, double longitude) {
        try {
            this.latitude = latitude;
            this.longitude = longitude;
            String command = "javascript:" +
                    "W.maps.setView([" + latitude + "," + longitude + "])";
            webViewRadar.loadUrl(command);

            changeLayer(radarType);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
