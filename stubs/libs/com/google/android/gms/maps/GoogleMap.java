// Stand-in for Google Maps' GoogleMap, which is not served here. Nothing is drawn: the map keeps
// its markers and its camera, and works out what is on screen from the camera and the MapView's
// size in Web-Mercator (256 dp tiles, doubled at each zoom level). Taps on markers and info
// windows come in through performMarkerClick and performInfoWindowClick, which stand for the
// touch handling of the real map view.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final double TILE_SIZE_DP = 256.0;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView mMapView;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private OnCameraChangeListener mOnCameraChangeListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private InfoWindowAdapter mInfoWindowAdapter;
    /**
     * The marker whose info window is open, or null.
     */
    private Marker mInfoWindowMarker;

    GoogleMap(MapView mapView) {
        mMapView = mapView;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * No location dot is drawn.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /**
     * No tiles are drawn, so every type looks the same.
     */
    public void setMapType(int type) {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        return marker;
    }

    /**
     * Removes every marker, and with them any open info window.
     */
    public void clear() {
        mMarkers.clear();
        mInfoWindowMarker = null;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = resolve(update);
        notifyCameraChange();
    }

    /**
     * Nothing is drawn, so the camera jumps to its end position as moveCamera does.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        double worldSize = TILE_SIZE_DP * Math.pow(2, mCamera.zoom);
        double centerX = mercatorX(mCamera.target.longitude) * worldSize;
        double centerY = mercatorY(mCamera.target.latitude) * worldSize;
        double halfWidth = getViewWidthDp() / 2;
        double halfHeight = getViewHeightDp() / 2;
        return new Projection(new VisibleRegion(
                toLatLng(centerX - halfWidth, centerY + halfHeight, worldSize),
                toLatLng(centerX + halfWidth, centerY + halfHeight, worldSize),
                toLatLng(centerX - halfWidth, centerY - halfHeight, worldSize),
                toLatLng(centerX + halfWidth, centerY - halfHeight, worldSize)));
    }

    /**
     * Called by Marker.showInfoWindow: as on a device, the adapter is asked for the whole window
     * first and for its contents when it gives none. Only one info window is open at a time.
     */
    public void showInfoWindow(Marker marker) {
        if (mInfoWindowAdapter != null && mInfoWindowAdapter.getInfoWindow(marker) == null) {
            mInfoWindowAdapter.getInfoContents(marker);
        }
        mInfoWindowMarker = marker;
    }

    /**
     * The stand-in's touch entry point for a tap on a marker. The click listener comes first;
     * unless it consumes the tap, the camera centres on the marker and its info window opens.
     */
    public void performMarkerClick(Marker marker) {
        if (mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), mCamera.zoom));
        marker.showInfoWindow();
    }

    /**
     * The stand-in's touch entry point for a tap on the open info window; with none open it does
     * nothing.
     */
    public void performInfoWindowClick() {
        if (mInfoWindowMarker != null && mOnInfoWindowClickListener != null) {
            mOnInfoWindowClickListener.onInfoWindowClick(mInfoWindowMarker);
        }
    }

    /**
     * The listener hears of the move on the main looper, after the move, as on a device.
     */
    private void notifyCameraChange() {
        final CameraPosition position = mCamera;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mOnCameraChangeListener != null) {
                    mOnCameraChangeListener.onCameraChange(position);
                }
            }
        });
    }

    private CameraPosition resolve(CameraUpdate update) {
        if (update.mBounds == null) {
            return new CameraPosition(update.mTarget, clampZoom(update.mZoom));
        }
        LatLngBounds bounds = update.mBounds;
        double west = mercatorX(bounds.southwest.longitude);
        double east = mercatorX(bounds.northeast.longitude);
        double north = mercatorY(bounds.northeast.latitude);
        double south = mercatorY(bounds.southwest.latitude);
        double paddingDp = update.mPadding / getDensity();
        // At least 1 dp stays for the bounds when the padding takes the whole view.
        double width = Math.max(getViewWidthDp() - 2 * paddingDp, 1);
        double height = Math.max(getViewHeightDp() - 2 * paddingDp, 1);
        // Spans are fractions of the world; a zero span (one point) fits at any zoom.
        double zoomX = Math.log(width / (TILE_SIZE_DP * (east - west))) / Math.log(2);
        double zoomY = Math.log(height / (TILE_SIZE_DP * (south - north))) / Math.log(2);
        float zoom = clampZoom((float) Math.min(zoomX, zoomY));
        return new CameraPosition(toLatLng((west + east) / 2, (north + south) / 2, 1.0), zoom);
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /**
     * 0 at longitude -180, 1 at 180.
     */
    private static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /**
     * 0 at the top of the world, 1 at the bottom.
     */
    private static double mercatorY(double latitude) {
        double radians = Math.toRadians(latitude);
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + radians / 2)) / (2 * Math.PI);
    }

    private static LatLng toLatLng(double x, double y, double worldSize) {
        double longitude = x / worldSize * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
        return new LatLng(latitude, longitude);
    }

    private float getDensity() {
        return mMapView.getResources().getDisplayMetrics().density;
    }

    /**
     * Before the view is laid out, the screen size stands in for its size.
     */
    private double getViewWidthDp() {
        DisplayMetrics metrics = mMapView.getResources().getDisplayMetrics();
        int width = mMapView.getWidth() > 0 ? mMapView.getWidth() : metrics.widthPixels;
        return width / metrics.density;
    }

    private double getViewHeightDp() {
        DisplayMetrics metrics = mMapView.getResources().getDisplayMetrics();
        int height = mMapView.getHeight() > 0 ? mMapView.getHeight() : metrics.heightPixels;
        return height / metrics.density;
    }
}
