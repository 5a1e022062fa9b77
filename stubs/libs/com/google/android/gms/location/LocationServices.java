// Stand-in for Google Play services' LocationServices, which is served but only talks to the Play
// services app, which is not on the device here: the entry points below hand on to Android's own
// LocationManager instead.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    private LocationServices() {
    }
}
