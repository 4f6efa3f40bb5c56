package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' result callback (a sign-in service, not served).
 */
public interface ResultCallback<R> {
    void onResult(R result);
}
