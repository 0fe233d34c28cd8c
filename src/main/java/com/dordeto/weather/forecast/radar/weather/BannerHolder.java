package com.dordeto.weather.forecast.radar.weather;

import com.dordeto.weather.forecast.radar.weather.listeners.forecast.ForecastCallback;
import com.dordeto.weather.forecast.radar.weather.listeners.unlock.UnlockEventListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide holder for the loaded ads, the support address and the settings and clock
 * registries. Screens register themselves in the registries and are told when a unit setting
 * changes or a minute passes.
 */
public class BannerHolder {

    /**
     * Banner of the radar screen, created and placed by RadarActivity.
     */
    public static AdView bannerView;
    /**
     * Main banner, created by MainActivity once per start and shown at the bottom of the detail
     * screens.
     */
    public static AdView mainBannerView;
    /**
     * Medium banner shown on the ad pages of the home pager.
     */
    public static AdView pageBannerView;
    /**
     * Medium banner shown in the exit prompt.
     */
    public static AdView dialogBannerView;
    /**
     * Interstitial behind the gift button; null until loaded and after it fails.
     */
    public static InterstitialAd giftAd;

    /**
     * Recipient of the feedback and problem-report mails.
     */
    public static final String feedbackEmail = "support@weather.example";

    /**
     * KEY_FAHRENHEIT_TEMPERATURE changed: calls ForecastCallback.onTemperatureUnitChanged.
     */
    public static final Registry temperatureListener = new Registry() {
        @Override
        protected void deliver(Object listener) {
            if (listener instanceof ForecastCallback) {
                ((ForecastCallback) listener).onTemperatureUnitChanged();
            }
        }
    };

    /**
     * KEY_KM_DISTANCE changed: calls ForecastCallback.onDistanceUnitChanged.
     */
    public static final Registry distanceListener = new Registry() {
        @Override
        protected void deliver(Object listener) {
            if (listener instanceof ForecastCallback) {
                ((ForecastCallback) listener).onDistanceUnitChanged();
            }
        }
    };

    /**
     * KEY_FORMAT_TIME_12H changed: calls ForecastCallback.onTimeFormatChanged.
     */
    public static final Registry timeFormatListener = new Registry() {
        @Override
        protected void deliver(Object listener) {
            if (listener instanceof ForecastCallback) {
                ((ForecastCallback) listener).onTimeFormatChanged();
            }
        }
    };

    /**
     * A minute passed (MainActivity's ACTION_TIME_TICK receiver): calls
     * UnlockEventListener.updateClock.
     */
    public static final ClockRegistry timeTickHandler = new ClockRegistry();

    /**
     * Weakly held set of listeners for one event. A listener that is garbage collected drops out
     * by itself; objects that do not implement the event's interface are skipped on delivery.
     */
    public abstract static class Registry {
        private final List<WeakReference<Object>> listeners = new ArrayList<>();

        /**
         * Adds the listener once; registering it again has no effect.
         */
        public synchronized void register(Object listener) {
            if (listener == null || indexOf(listener) >= 0) {
                return;
            }
            listeners.add(new WeakReference<>(listener));
        }

        public synchronized void unregister(Object listener) {
            int index = indexOf(listener);
            if (index >= 0) {
                listeners.remove(index);
            }
        }

        /**
         * Delivers the event to every live listener. The list is copied first, so a listener may
         * register or unregister while it is being told.
         */
        public void notifyChanged() {
            List<Object> targets = new ArrayList<>();
            synchronized (this) {
                for (int i = listeners.size() - 1; i >= 0; i--) {
                    Object listener = listeners.get(i).get();
                    if (listener == null) {
                        listeners.remove(i);
                    } else {
                        targets.add(0, listener);
                    }
                }
            }
            for (Object listener : targets) {
                deliver(listener);
            }
        }

        /**
         * Calls this registry's event method on listener when it implements the interface.
         */
        protected abstract void deliver(Object listener);

        private int indexOf(Object listener) {
            for (int i = 0; i < listeners.size(); i++) {
                if (listeners.get(i).get() == listener) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Registry of the clock listeners, fed by the minute tick.
     */
    public static final class ClockRegistry extends Registry {
        /**
         * Called once a minute; tells every registered clock to redraw.
         */
        public void onTimeTick() {
            notifyChanged();
        }

        @Override
        protected void deliver(Object listener) {
            if (listener instanceof UnlockEventListener) {
                ((UnlockEventListener) listener).updateClock();
            }
        }
    }
}
