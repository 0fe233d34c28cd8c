/*
 * Stand-in for core.ui.transitions.ActivityTransitions from an unpublished library that no
 * registry serves. Written from the app's callers; only the members they call.
 */
package core.ui.transitions;

import android.app.Activity;

import com.dordeto.weather.forecast.radar.pro.R;

/**
 * Enter animation for an activity that is opening, called right after super.onCreate. It uses the
 * app's forward pair, enter_anim and exit_anim, the same pair the app's own code applies after
 * starting these activities, so a launch from a widget or notification looks the same.
 */
public final class ActivityTransitions {

    private ActivityTransitions() {
    }

    /**
     * Same as {@link #overridePendingTransitionEnter(Activity, int)} with style 0.
     */
    public static void overridePendingTransitionEnter(Activity activity) {
        overridePendingTransitionEnter(activity, 0);
    }

    /**
     * Replaces the pending transition of the activity's launch with the app's enter pair.
     *
     * @param style the transition style; callers pass only 0, the default, which is the one
     *              style this stand-in has
     */
    public static void overridePendingTransitionEnter(Activity activity, int style) {
        activity.overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
    }
}
