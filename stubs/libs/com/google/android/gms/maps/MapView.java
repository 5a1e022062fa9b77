// Stand-in for Google Maps' MapView, which is not served here. The map is a renderer, so this view
// draws only a plain background; it holds one GoogleMap, which keeps markers and camera without
// drawing them. The lifecycle calls the maps library needs have nothing to do here.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private GoogleMap mMap;

    /**
     * The colour of land on an empty map, unless the layout gives a background.
     */
    private static final int LAND_COLOR = Color.rgb(0xE5, 0xE3, 0xDF);

    public MapView(Context context) {
        super(context);
        setBackgroundColor(LAND_COLOR);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) {
            setBackgroundColor(LAND_COLOR);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Every call hands over the same map, on the main looper.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (mMap == null) {
            mMap = new GoogleMap(this);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }
}
