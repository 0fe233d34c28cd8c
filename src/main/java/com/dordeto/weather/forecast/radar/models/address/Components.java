/*
 * Address component with long and short names and a list of type strings.
 */
package com.dordeto.weather.forecast.radar.models.address;

import java.util.ArrayList;

public class Components{
    public String long_name = "";
    public String short_name = "";
    public ArrayList<String> types = new ArrayList<>();

}
