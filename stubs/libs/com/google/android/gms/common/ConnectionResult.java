// Stand-in for Google Play services' ConnectionResult, which is not served here: the outcome of
// connecting a GoogleApiClient. The stand-in client always connects, so only success is made.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int mStatusCode;

    public ConnectionResult(int statusCode) {
        mStatusCode = statusCode;
    }

    public boolean isSuccess() {
        return mStatusCode == SUCCESS;
    }
}
