/*
 * Moves a home-screen widget through the saved address list and keeps its choice in
 * WidgetStateCache. Each step reads the list from ApplicationModules and the widget's stored
 * position, works out a new index, then saves both the address id and that index, so a later
 * position read matches the address shown. The two move methods wrap around at either end and then
 * call WeatherUtils.updateWidgets; resolveAddress clamps instead of wrapping and is what
 * refreshWidget uses while drawing.
 */
package com.dordeto.weather.forecast.radar.widgets;

import android.content.Context;

import com.dordeto.weather.forecast.radar.database.ApplicationModules;
import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.dordeto.weather.forecast.radar.models.location.Address;
import com.dordeto.weather.forecast.radar.models.weather.WeatherEntity;
import com.utility.DebugLog;

import java.util.List;

public class WidgetNavigator {

    public WeatherEntity fetchWeatherData(Context context, String addressId) {
        return ApplicationModules.getInstants().getWeatherData(context, addressId);
    }

    /**
     * Steps one address back, wrapping to the last: with three addresses, position 2 becomes 1,
     * while 0, a missing record (-1) or a stale index past the end all become 2. Widgets are
     * redrawn even when the list is empty.
     */
    public void moveToPreviousAddress(Context context, int widgetId) {
        List<Address> addressList = ApplicationModules.getAddressList(context);
        int currentPosition = WidgetStateCache.getAddressPosition(context, widgetId);
        DebugLog.logd("[" + widgetId + "]: " + currentPosition);
        if (!addressList.isEmpty()) {
            if (currentPosition > 0 && currentPosition <= addressList.size() - 1) {
                currentPosition--;
                Address address = addressList.get(currentPosition);
                String idAddress = ApplicationModules.getAddressId(address);
                WidgetStateCache.saveWidgetAddress(context, widgetId, idAddress, currentPosition);
            } else {
                Address address = addressList.get(addressList.size() - 1);
                String idAddress = ApplicationModules.getAddressId(address);
                WidgetStateCache.saveWidgetAddress(context, widgetId, idAddress, addressList.size() - 1);
            }
        }
        WeatherUtils.updateWidgets(context);
        DebugLog.logd("-> [" + widgetId + "]: " + WidgetStateCache.getAddressPosition(context, widgetId));
    }

    /**
     * Clamps the stored position into the list and saves the result, so an index left past the end
     * after addresses are removed lands on the last one: with two addresses, 5 becomes 1 and -1
     * becomes 0.
     */
    public Address resolveAddress(Context context, int intendedPosition, int widgetId) {
        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (!addressList.isEmpty()) {
            int appliedPosition = intendedPosition;
            if (appliedPosition < 0) {
                appliedPosition = 0;
            }
            if (appliedPosition >= addressList.size()) {
                appliedPosition = addressList.size() - 1;
            }
            Address address = addressList.get(appliedPosition);
            String idAddress = ApplicationModules.getAddressId(address);
            WidgetStateCache.saveWidgetAddress(context, widgetId, idAddress, appliedPosition);
            return address;
        } else {
            // With no addresses the widget's record is reset to an empty id and position 0, and
            // null tells the caller to draw the empty layout.
            WidgetStateCache.saveWidgetAddress(context, widgetId, "", 0);
            return null;
        }
    }

    /**
     * Steps one address forward, wrapping to the first: with three addresses, 2 or any larger
     * stale index becomes 0, and a missing record (-1) is incremented to 0 as well.
     */
    public void moveToNextAddress(Context context, int widgetId) {
        List<Address> addressList = ApplicationModules.getAddressList(context);
        int currentPosition = WidgetStateCache.getAddressPosition(context, widgetId);
        DebugLog.logd("[" + widgetId + "]: " + currentPosition);
        if (!addressList.isEmpty()) {
            if (currentPosition >= addressList.size() - 1) {
                // Reset to first position
                Address address = addressList.get(0);
                String idAddress = ApplicationModules.getAddressId(address);
                WidgetStateCache.saveWidgetAddress(context, widgetId, idAddress, 0);
            } else {
                currentPosition++;
                Address address = addressList.get(currentPosition);
                String idAddress = ApplicationModules.getAddressId(address);
                WidgetStateCache.saveWidgetAddress(context, widgetId, idAddress, currentPosition);
            }
        }
        WeatherUtils.updateWidgets(context);
        DebugLog.logd("-> [" + widgetId + "]: " + WidgetStateCache.getAddressPosition(context, widgetId));
    }
}
