/*
 * Shared base for the app's activities. It keeps a static reference to the instance last created
 * or resumed, hides the soft keyboard when a touch is released outside the focused text field, and
 * passes activity results on to every attached fragment. The back key goes through finishActivity,
 * whose finishing flag lets finish run once until onStop clears it. The network and Volley
 * callbacks do nothing here, so subclasses override the ones they need.
 */
package com.dordeto.weather.forecast.radar.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dordeto.weather.forecast.radar.network.NetworkCallback;
import com.dordeto.weather.forecast.radar.network.RequestType;

import java.util.List;

public class BaseActivity extends AppCompatActivity implements NetworkCallback, Response.ErrorListener {

    /**
     * Reassigned in onCreate and onResume and never cleared in this class, so it keeps the
     * instance that last ran either.
     */
    private static BaseActivity currentActivity;

    public static BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Focus is read before dispatch because the touch itself may move or clear it.
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(event);

        if (v instanceof EditText) {
            // The field focused now, or the one focused when the touch began if the touch took
            // the focus away.
            View w = getCurrentFocus() != null ? getCurrentFocus() : v;
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Turns the raw screen point into the coordinates of the field's parent so it can be
            // compared with getLeft and the other bounds. With the field's screen x at 300, its
            // left at 20 and a touch at raw x 350, x is 350 + 20 - 300 = 70.
            float x = event.getRawX() + w.getLeft() - scrcoords[0];
            float y = event.getRawY() + w.getTop() - scrcoords[1];

            // Hide the keyboard when the touch ends outside the focused text field
            if (event.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight()
                    || y < w.getTop() || y > w.getBottom())) {
                try {
                    InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(w.getWindowToken(), 0);
                } catch (Exception exception) {

                }
            }
        }
        return ret;
    }

    @Override
    public void onResponse(RequestType route, String response, String key) {

    }

    @Override
    public void onError(RequestType route, int errorCode, String message) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    public Context getActivityContext() {
        return this;
    }

    private boolean finishing = false;

    protected synchronized void finishActivity() {
        if (finishing) return;
        finishing = true;
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        } catch (Exception ignored) {

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means no saved fragment or view state is
        // restored.
        super.onCreate(null);
        currentActivity = BaseActivity.this;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back closes the screen through finishActivity and skips super, so the default back
            // handling does not run.
            case KeyEvent.KEYCODE_BACK:
                finishActivity();
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = BaseActivity.this;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the flag here lets finishActivity finish again once the activity has stopped.
        finishing = false;
    }
}
