package com.dordeto.weather.forecast.radar.base;

/**
 * Base interface that the V in MVP should implement.
 */
public interface MvpView {

}
