/*
 * Stand-in for com.google.android.gms.common.api.Api (Play services base API), much reduced. The
 * Play services host app is not on this machine and is not rebuilt. It holds what the stand-in
 * GoogleApiClient needs to connect and disconnect the APIs added to it.
 */
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

/**
 * A service API that can be added to a GoogleApiClient. Each client that adds it gets its own
 * {@link Client}, made by the API's {@link ClientBuilder}.
 */
public final class Api {

    /**
     * One GoogleApiClient's connection to the API.
     */
    public interface Client {

        /**
         * Connects, returning ConnectionResult.SUCCESS or the reason it cannot.
         */
        ConnectionResult connect();

        /**
         * Ends whatever the API's calls started through this connection.
         */
        void disconnect();
    }

    /**
     * Makes a {@link Client} for a GoogleApiClient built on the given context.
     */
    public interface ClientBuilder {

        Client buildClient(Context context);
    }

    private final String name;
    private final ClientBuilder clientBuilder;

    public Api(String name, ClientBuilder clientBuilder) {
        this.name = name;
        this.clientBuilder = clientBuilder;
    }

    public String getName() {
        return name;
    }

    Client buildClient(Context context) {
        return clientBuilder.buildClient(context);
    }
}
