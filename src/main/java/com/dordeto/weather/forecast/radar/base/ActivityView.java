package com.dordeto.weather.forecast.radar.base;

/**
 * Base interface that will be implemented by Activity which also interact between the V and the P.
 */
public interface ActivityView extends MvpView {


}
