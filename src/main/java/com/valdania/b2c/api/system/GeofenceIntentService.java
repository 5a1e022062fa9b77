/*
 * Handles geofence transition events by keeping one delayed alarm that starts
 * CheckOutIntentService with "spCheckOutIfPossible" set. Entering a fence cancels the pending
 * checkout. Any other transition schedules it after the interval taken from the PENDING_INTERVAL
 * extra. Events that report an error are ignored.
 */
package com.valdania.b2c.api.system;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.valdania.b2c.api.user.CheckOutIntentService;

public class GeofenceIntentService extends IntentService {
    public static final String TAG = "getFenceIntentService";
    public static final String PENDING_INTERVAL = "pendingInterval";

    private static final int ALARM_ID = 10;

    public GeofenceIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (!geofencingEvent.hasError()) {
            // interval is given in minutes
            int timeLimit = intent.getIntExtra(PENDING_INTERVAL, 10);
            // Converts minutes to milliseconds, so the default of 10 gives 10 * 60 * 1000 = 600000
            // ms.
            timeLimit = timeLimit * 60 * 1000;
            Intent checkoutIntent = new Intent(this, CheckOutIntentService.class);
            checkoutIntent.putExtra("spCheckOutIfPossible", true);
            // The fixed request code ALARM_ID gives set and cancel the same PendingIntent, so a
            // later exit replaces an earlier alarm and an enter removes it. FLAG_UPDATE_CURRENT
            // refreshes its extras.
            PendingIntent pendingIntent = PendingIntent.getService(this, ALARM_ID, checkoutIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            int transitionType = geofencingEvent.getGeofenceTransition();
            AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER){
                alarmManager.cancel(pendingIntent);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // setExact is used from KitKat on, because set may be delivered inexactly
                    // there. RTC alarms do not wake the device.
                    alarmManager.setExact(AlarmManager.RTC, System.currentTimeMillis() + timeLimit, pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + timeLimit, pendingIntent);
                }
            }
        }
    }

}
