// Stand-in for Google Play services' GeofencingApi, which is served but only talks to the Play
// services app, which is not on the device here. Each geofence follows the device's fixes from
// Android's own LocationManager (the GPS and network providers) and, when the device comes into or
// leaves the circle, sends the PendingIntent with the boolean extra
// LocationManager.KEY_PROXIMITY_ENTERING, as a proximity alert does, which GeofencingEvent reads.
// The first fix inside the circle counts as entering (INITIAL_TRIGGER_ENTER).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GeofencingApi {

    /**
     * The fences by request id, so they can be removed by id later.
     */
    private static final Map<String, Fence> sFences = new HashMap<String, Fence>();

    GeofencingApi() {
    }

    /**
     * A geofence whose request id is already registered replaces the earlier one.
     */
    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        LocationManager locationManager = getLocationManager(client);
        synchronized (sFences) {
            for (Geofence geofence : request.mGeofences) {
                Fence previous = sFences.remove(geofence.mRequestId);
                if (previous != null) {
                    locationManager.removeUpdates(previous);
                }
                Fence fence = new Fence(client.getContext(), geofence, pendingIntent);
                sFences.put(geofence.mRequestId, fence);
                for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    Location last = locationManager.getLastKnownLocation(provider);
                    if (last != null) {
                        fence.onLocationChanged(last);
                    }
                    locationManager.requestLocationUpdates(provider, 0, 0f, fence, Looper.getMainLooper());
                }
            }
        }
        return new PendingResult<Status>(new Status(ConnectionResult.SUCCESS));
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        LocationManager locationManager = getLocationManager(client);
        synchronized (sFences) {
            for (String requestId : requestIds) {
                Fence fence = sFences.remove(requestId);
                if (fence != null) {
                    locationManager.removeUpdates(fence);
                }
            }
        }
        return new PendingResult<Status>(new Status(ConnectionResult.SUCCESS));
    }

    private static LocationManager getLocationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * One geofence: whether the last fix was inside it (null before the first fix), and the
     * PendingIntent to send on a transition.
     */
    private static final class Fence implements LocationListener {
        private final Context mContext;
        private final Geofence mGeofence;
        private final PendingIntent mPendingIntent;
        private Boolean mInside;

        Fence(Context context, Geofence geofence, PendingIntent pendingIntent) {
            mContext = context;
            mGeofence = geofence;
            mPendingIntent = pendingIntent;
        }

        @Override
        public void onLocationChanged(Location location) {
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    mGeofence.mLatitude, mGeofence.mLongitude, distance);
            boolean inside = distance[0] <= mGeofence.mRadius;
            boolean transition = mInside == null ? inside : inside != mInside;
            mInside = inside;
            if (transition) {
                try {
                    mPendingIntent.send(mContext, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, inside));
                } catch (PendingIntent.CanceledException e) {
                    // the app cancelled its PendingIntent; nothing is told
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
