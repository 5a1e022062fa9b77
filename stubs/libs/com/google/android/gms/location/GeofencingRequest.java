// Stand-in for Google Play services' GeofencingRequest, which is served but only talks to the Play
// services app, which is not on the device here: the geofences handed to GeofencingApi.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingRequest {

    public static final int INITIAL_TRIGGER_ENTER = 1;

    final List<Geofence> mGeofences;

    private GeofencingRequest(List<Geofence> geofences) {
        mGeofences = geofences;
    }

    public static final class Builder {
        private final List<Geofence> mGeofences = new ArrayList<Geofence>();

        /**
         * GeofencingApi already reports entering when the first fix falls inside the circle,
         * so the trigger is not kept.
         */
        public Builder setInitialTrigger(int initialTrigger) {
            return this;
        }

        public Builder addGeofences(List<Geofence> geofences) {
            mGeofences.addAll(geofences);
            return this;
        }

        public GeofencingRequest build() {
            return new GeofencingRequest(new ArrayList<Geofence>(mGeofences));
        }
    }
}
