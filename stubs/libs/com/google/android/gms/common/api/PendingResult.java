// Stand-in for Google Play services' PendingResult, which is not served here. The stand-in calls
// finish at once, so the result is known when this object is made; await() hands it back and
// setResultCallback() delivers it on the main looper, as a result arrives on a device.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public R await() {
        return mResult;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(mResult);
            }
        });
    }
}
