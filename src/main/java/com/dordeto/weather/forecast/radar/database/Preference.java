package com.dordeto.weather.forecast.radar.database;

import android.content.Context;

import com.dordeto.weather.forecast.radar.models.location.Address;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The places the user saved from the search screen, in the order added, kept as one JSON list in
 * the app's preferences.
 */
public class Preference {

    private static final String KEY_ADDRESS_LIST = "KEY_ADDRESS_LIST";

    /**
     * The saved places; null when there are none.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<Address> getAddressList(Context context) {
        ArrayList<Address> addresses = (ArrayList<Address>) PreferenceHelper.getObjectSPR(KEY_ADDRESS_LIST,
                new TypeToken<ArrayList<Address>>() {
                }.getType(), context);
        return addresses == null || addresses.isEmpty() ? null : addresses;
    }

    private static void saveAddressList(Context context, ArrayList<Address> addresses) {
        PreferenceHelper.saveObjectSPR(addresses, KEY_ADDRESS_LIST, context);
    }

    /**
     * Adds the place at the end of the list.
     */
    public static void addDataBase(Context context, Address address) {
        ArrayList<Address> addresses = getAddressList(context);
        if (addresses == null) {
            addresses = new ArrayList<>();
        }
        addresses.add(address);
        saveAddressList(context, addresses);
    }

    /**
     * Removes the place at this position of getAddressList; a position outside the list changes
     * nothing.
     */
    public static void removeDataBase(Context context, int position) {
        ArrayList<Address> addresses = getAddressList(context);
        if (addresses != null && position >= 0 && position < addresses.size()) {
            addresses.remove(position);
            saveAddressList(context, addresses);
        }
    }

    /**
     * Removes every saved place shown under this text.
     */
    public static void removeAddressInDB(Context context, String formattedAddress) {
        ArrayList<Address> addresses = getAddressList(context);
        if (addresses == null) {
            return;
        }
        Iterator<Address> iterator = addresses.iterator();
        while (iterator.hasNext()) {
            if (formattedAddress.equals(iterator.next().getFormatted_address())) {
                iterator.remove();
            }
        }
        saveAddressList(context, addresses);
    }
}
