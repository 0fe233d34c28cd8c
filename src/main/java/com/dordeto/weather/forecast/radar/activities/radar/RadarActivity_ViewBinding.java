/*
 * ButterKnife binding for RadarActivity. The constructor finds each view by id in the inflated
 * source and assigns it to the activity's package-private field. It attaches debounced click
 * listeners that send five views to the activity's handlers. Both the drop icon and the close icon
 * call onShowMenuRadarOverlayType, so one toggle both opens and closes the menu. The clickable
 * views are also kept here so that unbind can detach their listeners after the activity fields are
 * cleared.
 */
package com.dordeto.weather.forecast.radar.activities.radar;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dordeto.weather.forecast.radar.pro.R;

public class RadarActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, and that null is what marks the bindings as cleared.
   */
  private RadarActivity target;

  /**
   * These five clickable views are held only so that unbind can remove their listeners; the
   * activity's own fields are nulled first.
   */
  private View btnBackRadarView;

  private View ivDropMenuView;

  private View ivCloseRadarView;

  private View btnRadarReloadView;

  private View btnRadarGiftView;

  /**
   * Each required lookup fails with the quoted field description when the layout lacks the id, so
   * a renamed id in activity_radar shows up here.
   */
  public RadarActivity_ViewBinding(final RadarActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_back_radar, "field 'btnBackRadar' and method 'onBack'");
    target.btnBackRadar = Utils.castView(view, R.id.btn_back_radar, "field 'btnBackRadar'", LinearLayout.class);
    btnBackRadarView = view;
    // The debouncing listener drops a second tap that comes in right after the first, so a double
    // tap calls onBack once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBack();
      }
    });
    target.tvAddressRadar = Utils.findRequiredViewAsType(source, R.id.tv_address_radar, "field 'tvAddressRadar'", TextView.class);
    target.tvTypeRadar = Utils.findRequiredViewAsType(source, R.id.tv_type_radar, "field 'tvTypeRadar'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iv_drop_menu, "field 'ivDropMenu' and method 'onShowMenuRadarOverlayType'");
    target.ivDropMenu = Utils.castView(view, R.id.iv_drop_menu, "field 'ivDropMenu'", ImageView.class);
    ivDropMenuView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onShowMenuRadarOverlayType();
      }
    });
    // Routes to the same toggle as the drop icon; toggleDropMenu decides whether this click opens
    // or closes the menu.
    view = Utils.findRequiredView(source, R.id.iv_close_radar, "field 'ivCloseRadar' and method 'onShowMenuRadarOverlayType'");
    target.ivCloseRadar = Utils.castView(view, R.id.iv_close_radar, "field 'ivCloseRadar'", ImageView.class);
    ivCloseRadarView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onShowMenuRadarOverlayType();
      }
    });
    target.btnDropMenuRadar = Utils.findRequiredViewAsType(source, R.id.btn_drop_menu_radar, "field 'btnDropMenuRadar'", LinearLayout.class);
    target.viewTitleRadar = Utils.findRequiredViewAsType(source, R.id.view_title_radar, "field 'viewTitleRadar'", LinearLayout.class);
    target.webViewRadar = Utils.findRequiredViewAsType(source, R.id.web_view_radar, "field 'webViewRadar'", WebView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.tvProgress = Utils.findRequiredViewAsType(source, R.id.tv_progress, "field 'tvProgress'", TextView.class);
    target.rlProgress = Utils.findRequiredViewAsType(source, R.id.rl_progress, "field 'rlProgress'", RelativeLayout.class);
    // Reload only re-centres and re-applies the overlay through JavaScript; it does not refetch
    // the page.
    view = Utils.findRequiredView(source, R.id.btn_radar_reload, "field 'btnRadarReload' and method 'onReload'");
    target.btnRadarReload = Utils.castView(view, R.id.btn_radar_reload, "field 'btnRadarReload'", ImageView.class);
    btnRadarReloadView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onReload();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_radar_gift, "field 'btnRadarGift' and method 'onShowGift'");
    target.btnRadarGift = Utils.castView(view, R.id.btn_radar_gift, "field 'btnRadarGift'", ImageView.class);
    btnRadarGiftView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onShowGift();
      }
    });
    target.frDropMenuRadar = Utils.findRequiredViewAsType(source, R.id.fr_drop_menu_radar, "field 'frDropMenuRadar'", FrameLayout.class);
    target.rlContentRadar = Utils.findRequiredViewAsType(source, R.id.rl_content_radar, "field 'rlContentRadar'", RelativeLayout.class);
    target.llAdsRadar = Utils.findRequiredViewAsType(source, R.id.ll_ads_radar, "field 'llAdsRadar'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    RadarActivity target = this.target;
    // A second unbind throws instead of silently passing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnBackRadar = null;
    target.tvAddressRadar = null;
    target.tvTypeRadar = null;
    target.ivDropMenu = null;
    target.ivCloseRadar = null;
    target.btnDropMenuRadar = null;
    target.viewTitleRadar = null;
    target.webViewRadar = null;
    target.progressBar = null;
    target.tvProgress = null;
    target.rlProgress = null;
    target.btnRadarReload = null;
    target.btnRadarGift = null;
    target.frDropMenuRadar = null;
    target.rlContentRadar = null;
    target.llAdsRadar = null;

    // Uses the saved views because the target's fields were just nulled.
    btnBackRadarView.setOnClickListener(null);
    btnBackRadarView = null;
    ivDropMenuView.setOnClickListener(null);
    ivDropMenuView = null;
    ivCloseRadarView.setOnClickListener(null);
    ivCloseRadarView = null;
    btnRadarReloadView.setOnClickListener(null);
    btnRadarReloadView = null;
    btnRadarGiftView.setOnClickListener(null);
    btnRadarGiftView = null;
  }
}
