// Stand-in for Google Maps' BitmapDescriptor, which is not served here: the image a marker is
// drawn with, here the drawable resource it names.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }
}
