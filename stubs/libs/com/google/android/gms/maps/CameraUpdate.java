// Stand-in for Google Maps' CameraUpdate, which is not served here: a camera move made by
// CameraUpdateFactory. GoogleMap works out the camera it leads to when it is applied, because
// framing bounds depends on the map view's size at that time.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    final LatLng mTarget;
    final float mZoom;
    final LatLngBounds mBounds;
    final int mPadding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mPadding = padding;
    }
}
