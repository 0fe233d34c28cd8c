package com.dordeto.weather.forecast.radar.models.location;

import java.io.Serializable;

/**
 * A point in degrees, named as in the geocode JSON ("lat", "lng").
 */
public class Location implements Serializable {
   private double lat;

   private double lng;

   /**
    * For Gson, which fills the coordinates from the JSON.
    */
   public Location() {
   }

   public Location(double lat, double lng) {
      this.lat = lat;
      this.lng = lng;
   }

   public double getLat() {
      return lat;
   }

   public double getLng() {
      return lng;
   }
}
