/*
 * Stand-in for common.effects.transitions.ActivityTransitions from an unpublished library that no
 * registry serves. Written from the app's caller; only the member it calls.
 */
package common.effects.transitions;

import android.app.Activity;

/**
 * The same enter transition as core.ui.transitions.ActivityTransitions, under the name
 * SettingActivity calls.
 */
public final class ActivityTransitions {

    private ActivityTransitions() {
    }

    /**
     * Applies the enter transition; see
     * {@link core.ui.transitions.ActivityTransitions#overridePendingTransitionEnter(Activity)}.
     */
    public static void init(Activity activity) {
        core.ui.transitions.ActivityTransitions.overridePendingTransitionEnter(activity);
    }
}
