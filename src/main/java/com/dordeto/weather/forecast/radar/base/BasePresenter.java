/*
 * Holds one view reference for a presenter. detachView clears it, so getView returns null
 * afterwards.
 */
package com.dordeto.weather.forecast.radar.base;

/**
 *  Base presenter for Presenter-MvpView communication.
 */
public abstract class BasePresenter<V extends MvpView> implements Presenter<V> {

    private V view;

    public void setView(V view) {
        this.view = view;
    }

    public V getView() {
        return view;
    }

    public void detachView() {
        view = null;
    }
}
