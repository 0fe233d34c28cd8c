/*
 * Serializable address entry: formatted text, a Geometry and an id behind accessors, public
 * country and city strings defaulting to empty, and the flags isAdView and isCurrentAddress, both
 * false by default.
 */
package com.dordeto.weather.forecast.radar.models.location;

import java.io.Serializable;

public class Address implements Serializable {
   private String formatted_address;

   private Geometry geometry;

   private boolean isAdView = false;

   private int id;

   public String country = "";
   public String city = "";

   public boolean isCurrentAddress = false;


   /**
    * Leaves the text and geometry null and the id 0.
    */
   public Address() {
   }

   public String getFormatted_address() {
      return formatted_address;
   }

   public Geometry getGeometry() {
      return geometry;
   }

   public int getId() {
      return id;
   }

   public boolean isAdView() {
      return isAdView;
   }

   public void setAdView(boolean adView) {
      isAdView = adView;
   }

   public void setFormatted_address(String formatted_address) {
      this.formatted_address = formatted_address;
   }

   public void setGeometry(Geometry geometry) {
      this.geometry = geometry;
   }

   public void setId(int id) {
      this.id = id;
   }

   /**
    * Sets only the text and isAdView; geometry stays null and the id stays 0.
    */
   public Address(String formatted_address, boolean isAdView) {
      this.formatted_address = formatted_address;
      this.isAdView = isAdView;
   }
}
