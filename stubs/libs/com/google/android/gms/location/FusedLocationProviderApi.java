// Stand-in for Google Play services' FusedLocationProviderApi, which is served but only talks to
// the Play services app, which is not on the device here. This one hands on to Android's own
// LocationManager: the last location is the newest last-known fix of the enabled providers, and
// updates come from the GPS provider (and the network provider when enabled) on the main looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderApi {

    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};

    /**
     * The platform listeners registered for each listener of the app, one per provider.
     */
    private final Map<LocationListener, List<Forwarder>> mForwarders = new HashMap<LocationListener, List<Forwarder>>();

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager locationManager = getLocationManager(client);
        Location newest = null;
        for (String provider : PROVIDERS) {
            if (locationManager.isProviderEnabled(provider)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        }
        return newest;
    }

    /**
     * A listener that is already registered has its earlier request replaced.
     */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeForwarders(client, listener);
        LocationManager locationManager = getLocationManager(client);
        List<Forwarder> forwarders = new ArrayList<Forwarder>();
        forwarders.add(new Forwarder(client, listener));
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f,
                forwarders.get(0), Looper.getMainLooper());
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            forwarders.add(new Forwarder(client, listener));
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.getInterval(), 0f,
                    forwarders.get(1), Looper.getMainLooper());
        }
        mForwarders.put(listener, forwarders);
        return new PendingResult<Status>(new Status(ConnectionResult.SUCCESS));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        removeForwarders(client, listener);
        return new PendingResult<Status>(new Status(ConnectionResult.SUCCESS));
    }

    private void removeForwarders(GoogleApiClient client, LocationListener listener) {
        List<Forwarder> forwarders = mForwarders.remove(listener);
        if (forwarders != null) {
            LocationManager locationManager = getLocationManager(client);
            for (Forwarder forwarder : forwarders) {
                locationManager.removeUpdates(forwarder);
            }
        }
    }

    private static LocationManager getLocationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Hands each platform fix to the app's listener while the client that asked for it stays
     * connected; after a disconnect the first fix unregisters it instead.
     */
    private final class Forwarder implements android.location.LocationListener {
        private final GoogleApiClient mClient;
        private final LocationListener mListener;

        Forwarder(GoogleApiClient client, LocationListener listener) {
            mClient = client;
            mListener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (mClient.isConnected()) {
                mListener.onLocationChanged(location);
            } else {
                removeForwarders(mClient, mListener);
            }
        }
    }
}
