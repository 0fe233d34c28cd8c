/*
 * View contract for custom views, adding no members to ActivityView.
 */
package com.dordeto.weather.forecast.radar.base;

public interface CustomView extends ActivityView {
}
