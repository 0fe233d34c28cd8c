/*
 * Shows the saved location list and lets the user switch automatic current-location detection,
 * delete places in an edit mode, add places through SearchLocationActivity, or pick a place to
 * return to the caller. setupViews builds the list from Preference.getAddressList and wires every
 * control, and onActivityResult and onDataChanged rebuild or refresh the list after the stored
 * list changes. Each change sets addressListChanged, which is returned to the caller as an extra,
 * then refreshes location data through WeatherUtils and restarts NotificationService when the
 * ongoing-notification preference is on. Leaving through onBack is refused with a toast while no
 * address is stored and detection is off.
 */
package com.dordeto.weather.forecast.radar.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordeto.weather.forecast.radar.FeatureFlags;
import com.dordeto.weather.forecast.radar.adapter.LocationListAdapter;
import com.dordeto.weather.forecast.radar.database.Preference;
import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.dordeto.weather.forecast.radar.utils.AdUtils;
import com.dordeto.weather.forecast.radar.utils.ScreenUtils;
import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.dordeto.weather.forecast.radar.models.location.Address;
import com.dordeto.weather.forecast.radar.pro.R;
import com.dordeto.weather.forecast.radar.service.NotificationService;
import com.dordeto.weather.forecast.radar.weather.BannerHolder;
import com.dordeto.weather.forecast.radar.weather.ItemClickListener;
import com.utility.UtilsLib;
import core.ui.transitions.ActivityTransitions;

import java.util.ArrayList;
import java.util.List;

public class MyLocationActivity extends BaseActivity implements ItemClickListener,
        LocationListAdapter.DataChangeListener {
    /**
     * Replaced with an empty list whenever the stored list is null or empty, so it is never null
     * after setup. The adapter is built over this same list, so an onItemClick position indexes it
     * directly.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    private RecyclerView recyclerView;
    private LinearLayout bannerLayout;
    private LocationListAdapter addressAdapter;
    private LinearLayout addLocationButton;
    /**
     * True while rows can be selected for deletion. It is passed into every new adapter and
     * cleared only when delete is pressed with nothing selected.
     */
    private boolean editMode = false;
    Toolbar toolbar;
    private ImageView editButton, deleteButton;
    private ToggleButton currentLocationToggle;
    private boolean currentLocationEnabled = false;
    /**
     * Set by the toggle, an add or a delete. Once true, every result sent back to the caller
     * carries KEY_ADDRESS_LIST_BE_CHANGED.
     */
    private boolean addressListChanged = false;
    /**
     * Assigned in onCreate before setupViews, and used by the toggle listener when recording the
     * weather-data change.
     */
    private Context context;
    private PreferenceHelper preferenceHelper=new PreferenceHelper();

    /**
     * Gate for leaving the screen. With no stored list (null) or an empty in-memory list, and
     * auto-detection off, only a toast appears. Otherwise it returns RESULT_OK, adds the changed
     * flag when it is set, and finishes with a slide animation. Example: empty list and toggle off
     * gives the toast, while toggle on alone is enough to leave.
     */
    private void onBack() {
        boolean isCurrentEnabled = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getActivityContext());
        if ((Preference.getAddressList(getActivityContext()) == null || addresses != null && addresses.size() == 0) && !isCurrentEnabled) {
            Toast.makeText(getActivityContext(), getString(R.string.txt_detele_back), Toast.LENGTH_LONG).show();
        } else {
            Intent resultIntent = new Intent();
            setResult(Activity.RESULT_OK, resultIntent);
            if (addressListChanged) {
                resultIntent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
            }
            finish();
            overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
        }
    }

    /**
     * Runs the same gate as the toolbar arrow, which finishes the screen itself when it may be
     * left.
     */
    @Override
    public void onBackPressed() {
        onBack();
    }

    /**
     * Reads the stored list, treating null or empty as a fresh empty list, and builds the adapter
     * in the current edit mode. It then attaches every listener; the delete icon starts hidden and
     * the edit icon shows while there are places.
     */
    private void setupViews() {

        addresses = Preference.getAddressList(this);
        if ((addresses == null) || (addresses != null && addresses.size() == 0))
            addresses = new ArrayList<>();
        Address currentLocation = null;
        if (addresses.size() > 0) {
            currentLocation = addresses.get(0);
        }
        toolbar = findViewById(R.id.toolbar_edit);
        bannerLayout = findViewById(R.id.ll_banner_edit);
        addLocationButton = findViewById(R.id.ll_add_location);
        currentLocationToggle = findViewById(R.id.tg_current_location);
        editButton = findViewById(R.id.iv_edit_location);
        deleteButton = findViewById(R.id.iv_delete_location);
        recyclerView = findViewById(R.id.rv_my_location);
        addressAdapter = new LocationListAdapter(this, addresses, editMode, this, this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivityContext(),
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(addressAdapter);
        addressAdapter.notifyDataSetChanged();
        deleteButton.setVisibility(View.GONE);
        toolbar.setNavigationIcon(R.drawable.ic_back);

        // The saved state is restored before the listener below is attached, so setting it here
        // neither counts as a change nor triggers a refresh.
        currentLocationEnabled = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getActivityContext());
        currentLocationToggle.setChecked(currentLocationEnabled);
        // The label colour follows the toggle, white when detection is on and black when it is
        // off; the listener keeps it in step afterward.
        final TextView autoDetectionText = findViewById(R.id.auto_detection_text);
        if (currentLocationEnabled) {
            autoDetectionText.setTextColor(Color.WHITE);
        } else {
            autoDetectionText.setTextColor(Color.BLACK);
        }

        currentLocationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Any flip of the toggle is reported to the caller as a list change, whichever way
                // it goes.
                addressListChanged = true;
                if (isChecked) {
                    preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getActivityContext());
                    currentLocationEnabled = true;
                    autoDetectionText.setTextColor(Color.WHITE);
                } else {
                    preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, getActivityContext());
                    currentLocationEnabled = false;
                    autoDetectionText.setTextColor(Color.BLACK);
                }
                // Records the weather-data change through saveKeyWeatherDataCurAllChange, then
                // reloads location data and gives the ongoing notification a fresh start if it is
                // enabled.
                PreferenceHelper.saveKeyWeatherDataCurAllChange(context, 3);
                WeatherUtils.refreshLocationData(getActivityContext());
                startNotificationIfEnabled();
            }
        });


        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterEditMode();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected, pressing delete leaves edit mode, hides the button and
                // shows the edit icon again.
                // Otherwise the adapter's showDeleteDialog(0) asks before removing the selection.
                if (addressAdapter != null) {
                    if (addressAdapter.isSelectionEmpty()) {
                        editMode = false;
                        deleteButton.setVisibility(View.GONE);
                        editButton.setVisibility(View.VISIBLE);
                        addressAdapter.setEditMode(false);
                    } else {
                        addressAdapter.showDeleteDialog(0);
                    }
                }
            }
        });
        addLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyLocationActivity.this, SearchLocationActivity.class);
                // Request code 115 is the one onActivityResult checks before reloading the list
                // after a search.
                startActivityForResult(intent, 115);
            }
        });
        editButton.setVisibility(addresses.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills the banner container with the banner held in BannerHolder.mainBannerView. It is called
     * only from onCreate, under the network checks.
     */
    private void loadBanner() {
        AdUtils.attachBanner(bannerLayout, BannerHolder.mainBannerView);
    }

    /**
     * Starts NotificationService only when the ongoing-notification preference is true. It is
     * called after every location change, so a running service receives a new start command.
     */
    private void startNotificationIfEnabled() {
        if (preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            Intent intent = new Intent(this, NotificationService.class);
            startService(intent);
        }
    }

    /**
     * Routes finishActivity through onBack, so the empty-list gate and the result extras apply
     * here too.
     */
    @Override
    public synchronized void finishActivity() {
        onBack();
    }

    /**
     * Handles the return from SearchLocationActivity: it reloads the stored list, rebuilds the
     * adapter and hides the edit and delete icons when the list is empty. Other request codes and
     * non-OK results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 115) {
                addressListChanged = true;
                addresses = Preference.getAddressList(this);
                if (addresses == null || (addresses != null && addresses.size() == 0))
                    addresses = new ArrayList<>();
                // The selection is read from the old adapter before it is replaced, so rows picked
                // in edit mode stay selected in the new adapter.
                List<String> selectedAddresses = new ArrayList<>();
                if (addressAdapter != null) {
                    selectedAddresses = addressAdapter.getSelectedAddresses();
                }
                addressAdapter = new LocationListAdapter(this, addresses, editMode, this, this);
                addressAdapter.setSelectedAddresses(selectedAddresses);
                recyclerView.setAdapter(addressAdapter);
                addressAdapter.notifyDataSetChanged();
                if (addresses == null || addresses != null && addresses.size() == 0) {
                    editButton.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                }
                WeatherUtils.refreshLocationData(getActivityContext());
                startNotificationIfEnabled();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityTransitions.overridePendingTransitionEnter(this);
        // Must be set before setupViews, because the toggle listener created there reads this
        // field.
        context = this;
        setContentView(R.layout.activity_history_location);
        LinearLayout statusBarOverlay = findViewById(R.id.status_bar_overlay);
        // Sizes the overlay to the status bar height. The cast requires the overlay's parent to be
        // a LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) statusBarOverlay.getLayoutParams();
        layoutParams.height = ScreenUtils.getStatusBarHeight(this);
        statusBarOverlay.setLayoutParams(layoutParams);
        setupViews();

        // The banner loads only when the network flag is on and a connection exists at creation.
        // onResume does not try it again.
        if (FeatureFlags.networkWeatherLoad && UtilsLib.isNetworkConnect(getActivityContext())) {
            loadBanner();
        }
    }

    /**
     * Switches the list into selection mode once; calls made while already editing do nothing. It
     * reuses the existing adapter when there is one, otherwise creates one, and then redraws every
     * row.
     */
    private void enterEditMode() {
        if (!editMode) {
            editMode = true;
            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            UtilsLib.showToast(this, getString(R.string.lbl_select_addresses_to_delete));
            if (addressAdapter == null) {
                addressAdapter = new LocationListAdapter(this, addresses, editMode, this, this);
                recyclerView.setAdapter(addressAdapter);
            } else
                addressAdapter.setEditMode(editMode);
            addressAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called by the adapter after its data changes. In edit mode it rebuilds the adapter on the
     * stored list, or on an empty one when the stored list is null or empty.
     * It then marks the list as changed, hides the icons when nothing is left, and refreshes
     * location data and the notification.
     */
    @Override
    public void onDataChanged() {
        if (editMode) {
            List<Address> storedAddresses = Preference.getAddressList(getActivityContext());
            if ((storedAddresses == null) || (storedAddresses != null && storedAddresses.size() == 0))
                addresses = new ArrayList<>();
            else
                addresses = new ArrayList<>(storedAddresses);
            addressAdapter = new LocationListAdapter(this, addresses, editMode, this, this);
            recyclerView.setAdapter(addressAdapter);
        }
        addressListChanged = true;
        if (addresses.size() == 0) {
            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }
        WeatherUtils.refreshLocationData(getActivityContext());
        startNotificationIfEnabled();
    }

    @Override
    public void onItemClick(View view, int position, boolean isChecked) {
        switch (view.getId()) {
            case R.id.ll_my_location:
                Intent resultIntent = new Intent();
                if (addressListChanged) {
                    resultIntent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
                }
                resultIntent.putExtra("KEY_FORMATTED_ADDRESS", addresses.get(position).getFormatted_address());
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
                break;
            default:
                break;
        }
    }
}
