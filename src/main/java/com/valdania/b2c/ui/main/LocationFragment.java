package com.valdania.b2c.ui.main;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.valdania.b2c.ui.ValdaniaFragment;

/**
 * Base of the fragments that follow the device's location. The location client is connected
 * while the fragment is resumed, and once connected it asks for location updates, which arrive in
 * onLocationChanged.
 * <p>
 * mCurrentLocation is the last fix delivered. The base records it only after the subclass's
 * onLocationChanged has returned, so inside onLocationChanged it still holds the previous fix
 * (null before the first one), whether or not the subclass calls super. onConnected does not set
 * it either.
 */
public class LocationFragment extends ValdaniaFragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final long UPDATE_INTERVAL = 10000;
    private static final long FASTEST_UPDATE_INTERVAL = 5000;

    protected GoogleApiClient mGoogleApiClient;
    protected Location mCurrentLocation;

    /**
     * The listener registered for updates: it hands each fix to onLocationChanged, then records it
     * as the current location.
     */
    private final LocationListener mLocationUpdates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            LocationFragment.this.onLocationChanged(location);
            mCurrentLocation = location;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is retained across configuration changes, so the client holds the
        // application context rather than the activity.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity().getApplicationContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    public void onResume() {
        super.onResume();
        mGoogleApiClient.connect();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationUpdates);
        }
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        LocationRequest request = LocationRequest.create()
                .setInterval(UPDATE_INTERVAL)
                .setFastestInterval(FASTEST_UPDATE_INTERVAL)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, request, mLocationUpdates);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The client reconnects by itself and onConnected asks for updates again.
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Without a location client no fixes arrive; the screens work with a null location.
    }

    /**
     * Override to react to a new fix; mCurrentLocation still holds the previous one here.
     */
    @Override
    public void onLocationChanged(Location location) {
    }
}
