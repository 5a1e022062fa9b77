// Stand-in for Google Play services' location LocationListener, which is not served here: receives
// the fixes requested through FusedLocationProviderApi.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}
