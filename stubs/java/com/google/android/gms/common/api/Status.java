package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' status of a result (a sign-in service, not served).
 */
public final class Status {
    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
