package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' pending result (a sign-in service, not served): the result is ready at
 * once, and the callback hears it when it is set.
 */
public final class PendingResult<R> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(mResult);
    }
}
