// Stand-in for Google Play services' GeofencingApi, which is served but only talks to the Play
// services app, which is not on the device here. Each geofence becomes a proximity alert of
// Android's own LocationManager; when it fires, LocationManager sends the PendingIntent with the
// boolean extra LocationManager.KEY_PROXIMITY_ENTERING, which GeofencingEvent reads.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GeofencingApi {

    /**
     * The PendingIntent each geofence was registered with, by request id, so it can be removed by
     * id later.
     */
    private static final Map<String, PendingIntent> sAlerts = new HashMap<String, PendingIntent>();

    GeofencingApi() {
    }

    /**
     * A geofence whose request id is already registered replaces the earlier one.
     */
    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        LocationManager locationManager = getLocationManager(client);
        synchronized (sAlerts) {
            for (Geofence geofence : request.mGeofences) {
                PendingIntent previous = sAlerts.remove(geofence.mRequestId);
                if (previous != null) {
                    locationManager.removeProximityAlert(previous);
                }
                locationManager.addProximityAlert(geofence.mLatitude, geofence.mLongitude, geofence.mRadius,
                        geofence.mExpirationDuration, pendingIntent);
                sAlerts.put(geofence.mRequestId, pendingIntent);
            }
        }
        return new PendingResult<Status>(new Status(ConnectionResult.SUCCESS));
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        LocationManager locationManager = getLocationManager(client);
        synchronized (sAlerts) {
            for (String requestId : requestIds) {
                PendingIntent pendingIntent = sAlerts.remove(requestId);
                if (pendingIntent != null) {
                    locationManager.removeProximityAlert(pendingIntent);
                }
            }
        }
        return new PendingResult<Status>(new Status(ConnectionResult.SUCCESS));
    }

    private static LocationManager getLocationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
