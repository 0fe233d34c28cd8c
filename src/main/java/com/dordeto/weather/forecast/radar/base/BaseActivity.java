/*
 * Common base for the app's activities: it hides the soft keyboard when a touch ends outside a
 * focused text field and passes activity results on to its fragments. onCreate builds a
 * MaterialDialog through WeatherUtils. onDestroy dismisses that dialog and the progress dialog
 * before clearing both references. The forecast-load callbacks and the custom-view hook are empty,
 * so subclasses may override them.
 */
package com.dordeto.weather.forecast.radar.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.dordeto.weather.forecast.radar.weather.listeners.forecastload.ForecastLoadCallback;

/**
 * Common activity base: it hides the keyboard on outside taps and forwards activity results to
 * fragments.
 */
public abstract class BaseActivity extends AppCompatActivity implements ActivityView, ActivityCallbacks,
        ForecastLoadCallback {


    private MaterialDialog dialog;
    private ProgressDialog progressDialog;


    @Override
    public boolean dispatchTouchEvent(final MotionEvent motionEvent) {
        View currentFocus = getCurrentFocus();
        // The event is dispatched before the keyboard check, so the touched view still receives it
        // in full.
        boolean handled = super.dispatchTouchEvent(motionEvent);

        if (currentFocus instanceof EditText) {
            // Focus is read again after dispatch, because the touch may have moved it to another
            // view; if it took the focus away, the field focused before is kept.
            View focusedView = getCurrentFocus() != null ? getCurrentFocus() : currentFocus;
            int[] viewLocation = new int[2];
            focusedView.getLocationOnScreen(viewLocation);
            // These lines turn the raw screen position into the field's parent coordinates. For a
            // field with left 20 drawn at screen x 100, a touch at raw x 90 gives 90 + 20 − 100 =
            // 10. That is below 20, so it counts as outside the field.
            float x = (motionEvent.getRawX() + focusedView.getLeft()) - viewLocation[0];
            float y = (motionEvent.getRawY() + focusedView.getTop()) - viewLocation[1];

            // Hide the keyboard when a touch ends outside the focused text field
            if (motionEvent.getAction() == MotionEvent.ACTION_UP && (x < focusedView.getLeft() || x >= focusedView.getRight() || y < focusedView.getTop() || y > focusedView.getBottom())) {
                // Any failure while hiding the keyboard is swallowed.
                try {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                } catch (Exception ignored) {}
            }
        }
        return handled;
    }



    /**
     * Acts only on a dialog that exists and is showing, and ignores any exception thrown while
     * dismissing it.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each non-null fragment in the support fragment manager gets the result before the
        // activity's own handling in super.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null)
                fragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPresenter();
    }

    private void initPresenter() {
        // Creates the dialog that dismissDialog and onDestroy later act on.
        dialog = WeatherUtils.createDialog(this);
    }

    @Override
    protected void onDestroy() {
        // Both dialogs are dismissed before their references are cleared, and super.onDestroy runs
        // last.
        dismissProgressDialog();
        dismissDialog();

        dialog = null;
        progressDialog = null;
        super.onDestroy();
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onLoadStart() {

    }

    @Override
    public void onLoadEnd() {

    }


    public Context getActivityContext() {
        return this;
    }

    /**
     * Empty hook, called by BaseCustomView when it is built with a BaseActivity as its context.
     */
    public void onCustomViewAttached() {

    }
}
