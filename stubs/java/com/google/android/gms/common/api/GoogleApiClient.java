/*
 * Stand-in for com.google.android.gms.common.api.GoogleApiClient (Play services base API). The
 * Play services host app is not on this machine and is not rebuilt: the only API behind it is the
 * stand-in LocationServices, which answers from Android's LocationManager. Only the members the
 * app uses, plus getClient for the stand-in APIs.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A connection to the added APIs. connect() returns at once and reports on the main thread:
 * onConnected when every API connects, otherwise onConnectionFailed with the first API's reason.
 */
public class GoogleApiClient {

    /**
     * Told when the client has connected, or its connection was suspended.
     */
    public interface ConnectionCallbacks {

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    /**
     * Told when connecting failed.
     */
    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private final List<Api> apis = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Map<Api, Api.Client> clients = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int state = DISCONNECTED;

    private final Runnable finishConnect = new Runnable() {
        @Override
        public void run() {
            if (state != CONNECTING) {
                return;
            }
            for (Api.Client client : clients.values()) {
                ConnectionResult result = client.connect();
                if (result.getErrorCode() != ConnectionResult.SUCCESS) {
                    disconnectClients();
                    state = DISCONNECTED;
                    for (OnConnectionFailedListener listener : new ArrayList<>(failedListeners)) {
                        listener.onConnectionFailed(result);
                    }
                    return;
                }
            }
            state = CONNECTED;
            for (ConnectionCallbacks callbacks : new ArrayList<>(connectionCallbacks)) {
                callbacks.onConnected(null);
            }
        }
    };

    private GoogleApiClient(Builder builder) {
        connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
        failedListeners = new ArrayList<>(builder.failedListeners);
        for (Api api : builder.apis) {
            clients.put(api, api.buildClient(builder.context));
        }
    }

    /**
     * Starts connecting; does nothing while already connecting or connected.
     */
    public void connect() {
        if (state == DISCONNECTED) {
            state = CONNECTING;
            mainHandler.post(finishConnect);
        }
    }

    /**
     * Ends the connection and everything the APIs' calls started through it; a connect still
     * under way is dropped without a report.
     */
    public void disconnect() {
        mainHandler.removeCallbacks(finishConnect);
        disconnectClients();
        state = DISCONNECTED;
    }

    public boolean isConnected() {
        return state == CONNECTED;
    }

    /**
     * This client's connection to the API, for the API's own calls.
     *
     * @throws IllegalStateException when the API was not added to the builder
     */
    public Api.Client getClient(Api api) {
        Api.Client client = clients.get(api);
        if (client == null) {
            throw new IllegalStateException(
                    "GoogleApiClient is not configured to use " + api.getName());
        }
        return client;
    }

    private void disconnectClients() {
        for (Api.Client client : clients.values()) {
            client.disconnect();
        }
    }
}
