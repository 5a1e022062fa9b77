/*
 * Builds and removes one circular geofence around a venue's check-in area with the Play services
 * location API. The fence always uses TAG as its request id, which is how cancelGeofencing finds
 * it, and its enter and exit events go to GeofenceIntentService.
 */
package com.valdania.b2c.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.valdania.b2c.api.system.GeofenceIntentService;
import com.valdania.to.operator.v01.VenueBaseTO;

import java.util.ArrayList;

public class GeofenceHelper {

    private static final String TAG = GeofenceHelper.class.getSimpleName();

    /**
     * await() blocks the calling thread until the removal request completes, so call this from a
     * background thread.
     */
    public static void cancelGeofencing(GoogleApiClient client) {
        ArrayList<String> list = new ArrayList<>();
        list.add(TAG);
        LocationServices.GeofencingApi.removeGeofences(client, list).await();
    }

    public static GeofencingRequest getGeofencingRequest(VenueBaseTO venue) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        ArrayList<Geofence> geofenceList = new ArrayList<>();

        // The radius is the venue's maximum check-in distance in metres, truncated by intValue, so
        // 49.9 gives 49. The fence gets the longest possible expiration and reports both entering
        // and leaving the area.
        geofenceList.add(new Geofence.Builder()
                .setRequestId(TAG)

                .setCircularRegion(
                        venue.getLatitude().doubleValue(), // latitude
                        venue.getLongitude().doubleValue(), // longitude
                        venue.getMaxDistanceForCheckIn().intValue()// max dist
                )
                .setExpirationDuration(Long.MAX_VALUE)
                .setTransitionTypes(
                        Geofence.GEOFENCE_TRANSITION_ENTER
                                | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build());

        builder.addGeofences(geofenceList);

        return builder.build();
    }

    public static PendingIntent getGeofencePendingIntent(Context context, VenueBaseTO venue) {
        Intent intent = new Intent(context, GeofenceIntentService.class);
        intent.putExtra("pendingInterval", venue.getOutsideAreaTimeToCheckOut());
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls return the same
        // PendingIntent, with its pendingInterval extra replaced by the latest venue's value.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
