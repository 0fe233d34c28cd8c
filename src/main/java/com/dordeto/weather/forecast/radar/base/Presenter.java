package com.dordeto.weather.forecast.radar.base;

/**
 * Base interface that the Presenter in MVP should implement.
 */
public interface Presenter<V extends MvpView> {

}
