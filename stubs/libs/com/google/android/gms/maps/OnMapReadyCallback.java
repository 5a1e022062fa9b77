// Stand-in for Google Maps' OnMapReadyCallback, which is not served here: receives the map of a
// MapView once it is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
