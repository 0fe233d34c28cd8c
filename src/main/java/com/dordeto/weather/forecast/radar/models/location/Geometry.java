package com.dordeto.weather.forecast.radar.models.location;

import java.io.Serializable;

/**
 * The "geometry" object of a geocode result; only its point is kept.
 */
public class Geometry implements Serializable {
   private Location location;

   /**
    * For Gson, which fills the point from the JSON.
    */
   public Geometry() {
   }

   public Geometry(Location location) {
      this.location = location;
   }

   public Location getLocation() {
      return location;
   }
}
