/*
 * Serializable search result: a list of address entities, null until set, and a key string.
 */
package com.dordeto.weather.forecast.radar.models.search;

import java.io.Serializable;
import java.util.List;

public class SearchAddress implements Serializable {
   public List<SearchAddressEntity> results = null;
   public String key = "";
}
