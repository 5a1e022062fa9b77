/*
 * Checks the user out automatically in the background when the device is online, the cache shows a
 * check-in, and an "spCheckOutIfPossible" request is present, either as a stored preference or as
 * an intent extra. When check-out fails, it stops geofencing and saves the preference as true so a
 * later run tries again. When check-out succeeds, it broadcasts an AUTOMATIC_CHECKOUT notification
 * intent. CheckInTask clears the same preference after a successful check-in.
 */
package com.valdania.b2c.api.user;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.api.ErrorCodes;
import com.valdania.b2c.api.ValdaniaMsgHandler;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.utils.AndroidUtils;
import com.valdania.b2c.utils.GeofenceHelper;
import com.valdania.to.client.v01.NotificationTypeTO;

public class CheckOutIntentService extends IntentService {
    private static final String TAG = "CheckOutIntentService";
    public CheckOutIntentService() {
        super("CheckOutIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    protected void onHandleIntent(Intent intent) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // All three conditions must hold; otherwise the intent is dropped without doing anything.
        if (AndroidUtils.isOnline(this) && VenuesCache.getInstance().isCheckedIn() && (sp.getBoolean("spCheckOutIfPossible", false) || intent.getBooleanExtra("spCheckOutIfPossible", false))) {
            ValdaniaMsgHandler msgHandler = new ValdaniaMsgHandler();
            Bundle params = new Bundle();
            params.putInt("msgType", ValdaniaMsgHandler.MSG_CHECK_OUT);
            // A missing errorCode key in the handler's reply counts as FAILED.
            int errorCode = msgHandler.handleMsg(params).getInt("errorCode", ErrorCodes.FAILED);
            if (errorCode != ErrorCodes.OK) {
                GoogleApiClient client = new GoogleApiClient.Builder(this.getApplicationContext()).addApi(LocationServices.API).build();
                // blockingConnect is allowed here because onHandleIntent runs on the service's
                // worker thread.
                client.blockingConnect();
                GeofenceHelper.cancelGeofencing(client);
                client.disconnect();
                // Saving the flag lets a later intent without the extra still retry the check-out.
                PreferenceManager.getDefaultSharedPreferences(ValdaniaApplication.getInstance()).edit().putBoolean("spCheckOutIfPossible", true).commit();
            } else {
                // Reports the automatic check-out through a broadcast on the
                // "prodGcmIntentService" action.
                Intent i = new Intent("prodGcmIntentService");
                i.putExtra("notificationType", NotificationTypeTO.AUTOMATIC_CHECKOUT.name());
                ValdaniaApplication.getInstance().sendBroadcast(i);
            }
        }
    }
}
