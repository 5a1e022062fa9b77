// Stand-in for Google Play services' GeofencingEvent, which is served but only talks to the Play
// services app, which is not on the device here. It reads the intent of a LocationManager proximity
// alert: KEY_PROXIMITY_ENTERING true is an enter, false an exit; without that extra the intent is
// not a geofence event and hasError() is true.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.LocationManager;

public final class GeofencingEvent {

    private final boolean mHasTransition;
    private final int mTransition;

    private GeofencingEvent(boolean hasTransition, int transition) {
        mHasTransition = hasTransition;
        mTransition = transition;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (!intent.hasExtra(LocationManager.KEY_PROXIMITY_ENTERING)) {
            return new GeofencingEvent(false, -1);
        }
        boolean entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
        return new GeofencingEvent(true,
                entering ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT);
    }

    public boolean hasError() {
        return !mHasTransition;
    }

    public int getGeofenceTransition() {
        return mTransition;
    }
}
