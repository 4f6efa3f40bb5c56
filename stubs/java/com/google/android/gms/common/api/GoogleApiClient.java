package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' api client (a sign-in service, not served): connecting signs in, and
 * sign-in always succeeds.
 */
public final class GoogleApiClient {
    private boolean mConnected;

    public void connect() {
        mConnected = true;
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }
}
