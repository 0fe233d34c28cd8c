package com.dordeto.weather.forecast.radar.models.location;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Answer of a geocode search by address: the matching places, best first; null when the answer
 * has no "results" list.
 */
public class ResultSearch implements Serializable {
   private ArrayList<Address> results;

   public ArrayList<Address> getResults() {
      return results;
   }
}
