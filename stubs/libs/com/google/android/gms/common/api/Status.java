// Stand-in for Google Play services' Status, which is not served here: the result of a call made
// through a GoogleApiClient.
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;

public final class Status {

    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public boolean isSuccess() {
        return mStatusCode == ConnectionResult.SUCCESS;
    }
}
