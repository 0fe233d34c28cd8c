/*
 * Turns a Location passed in the intent into an address string and sends it back through a
 * ResultReceiver that is also passed in the intent. The platform Geocoder is tried first. Its
 * address lines are joined into a full form and a short form, and one of them is sent with result
 * code 0 according to the show-full-address setting. Both forms are also cached as a GeoPlace
 * keyed by the coordinates. When the Geocoder returns nothing or throws, lookupAddress answers
 * from that cache, or sends code 1 with "No address found" if the cache has no entry.
 */
package com.dordeto.weather.forecast.radar.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.dordeto.weather.forecast.radar.utils.DialogHelper;
import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.dordeto.weather.forecast.radar.models.GeoPlace;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {

    protected ResultReceiver resultReceiver;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    private void lookupAddress(Location location) {
        // Coordinates are rounded to at most four decimals with trailing zeros dropped: 45.123456
        // becomes "45.1235" and 10.5 stays "10.5". Places are saved in the same form, so a cached
        // entry matches.
        DecimalFormat decimalFormat = new DecimalFormat("#.####");
        GeoPlace geoPlace = DialogHelper.getGeoPlace(this, decimalFormat.format(location.getLatitude()), decimalFormat.format(location.getLongitude()));
        if (geoPlace != null) {
            if (!WeatherUtils.isShowFullAddress(FetchAddressIntentService.this)) {
                sendResult(0, geoPlace.short_address_name);
            } else {
                sendResult(0, geoPlace.full_address_name);
            }
        } else {
            // Code 1 marks failure; LocationService's receiver then falls back to a network
            // address lookup.
            sendResult(1, "No address found");
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // The outer handler catches any failure of the fallback path and drops it, leaving the
        // receiver without a reply.
        try {
            Location location = intent.getParcelableExtra("com.dordeto.weather.forecast.radar.LOCATION_DATA_EXTRA");
            try {

                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                List<android.location.Address> addresses = null;

                // The receiver is read before the Geocoder call, so both the success path and the
                // lookupAddress fallback can reply through it.
                resultReceiver = intent.getParcelableExtra("com.dordeto.weather.forecast.radar.RECEIVER");
                try {
                    addresses = geocoder.getFromLocation(
                            location.getLatitude(), location.getLongitude(),
                            1); // Get just a single address.
                } catch (IOException ioException) {
                    // Geocoder unavailable or invalid coordinates: handled below as no address found.
                } catch (IllegalArgumentException illegalArgumentException) {
                }

                DecimalFormat decimalFormat = new DecimalFormat("#.####");
                // Handle case where no address was found.
                if (addresses == null || addresses.size() == 0) {
                    // When the Geocoder gives no result, the answer comes from the cached place
                    // instead.
                    lookupAddress(location);
                }

                else {
                    android.location.Address address = addresses.get(0);
                    ArrayList<String> addressFragments = new ArrayList<String>();
                    ArrayList<String> addressFragmentsShort = new ArrayList<String>();
                    try {
                        // getMaxAddressLineIndex is -1 when the address has no lines. Both forms
                        // are then empty, and the empty string is still sent with code 0.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            addressFragments.add(address.getAddressLine(i));
                        }
                    } catch (Exception e) {

                    }

                    // The short form keeps the last two fragments; with fewer it is the full one.
                    if (addressFragments.size() >= 2) {
                        // For the lines "A", "B", "C", the full form is "A, B, C" and the short
                        // form is "B, C".
                        addressFragmentsShort.add(addressFragments.get(addressFragments.size() - 2));
                        addressFragmentsShort.add(addressFragments.get(addressFragments.size() - 1));
                    } else {
                        addressFragmentsShort.addAll(addressFragments);
                    }

                    String fullAddress = TextUtils.join(", ", addressFragments);
                    String shortAddress = TextUtils.join(", ", addressFragmentsShort);
                    if (!WeatherUtils.isShowFullAddress(FetchAddressIntentService.this)) {
                        sendResult(0, shortAddress);
                    } else {
                        sendResult(0, fullAddress);
                    }

                    // Caching both forms lets lookupAddress answer later for the same rounded
                    // coordinates when the Geocoder fails.
                    GeoPlace geoPlace = new GeoPlace();
                    geoPlace.latitude = decimalFormat.format(location.getLatitude());
                    geoPlace.longitude = decimalFormat.format(location.getLongitude());
                    geoPlace.full_address_name = fullAddress;
                    geoPlace.short_address_name = shortAddress;
                    DialogHelper.saveGeoPlace(this, geoPlace);
                }
            } catch (Exception e) {
                // Any other failure in the Geocoder path also falls back to the cache.
                lookupAddress(location);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Sends the message under the RESULT_DATA_KEY extra with the given code: 0 for an address, 1
     * for none.
     */
    private void sendResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.dordeto.weather.forecast.radar.RESULT_DATA_KEY", message);
        resultReceiver.send(resultCode, bundle);
    }

}
