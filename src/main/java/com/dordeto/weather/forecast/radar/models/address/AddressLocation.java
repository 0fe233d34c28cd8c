package com.dordeto.weather.forecast.radar.models.address;

import com.dordeto.weather.forecast.radar.models.location.Address;

import java.util.ArrayList;

/**
 * One result of a geocode lookup by coordinates: the place as in {@link Address} plus the parts of
 * its address (locality, region, country, ...), each with its type tags.
 */
public class AddressLocation extends Address {
   public ArrayList<Components> address_components;
}
