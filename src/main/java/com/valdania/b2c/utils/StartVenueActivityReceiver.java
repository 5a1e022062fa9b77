/*
 * Opens the messages tab for the venue named in a broadcast. If that venue is already in front, it
 * only broadcasts a tab switch to the message tab. Otherwise it starts VenueActivity on that tab,
 * or MainActivity when no venue is given and there is no check-in, in a new task because a
 * receiver's context is not an Activity.
 */
package com.valdania.b2c.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.ui.main.MainActivity;
import com.valdania.b2c.ui.venue.VenueActivity;

public class StartVenueActivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Long venueId = intent.getLongExtra("venueId", 0);
        Long currentVenueId = ValdaniaApplication.getInstance().getActivityInFront();

        if (currentVenueId.equals(venueId) && !venueId.equals(0L)) {
            Intent i = new Intent("prodGcmIntentService");
            i.putExtra("viewPagerPos", VenueActivity.MESSAGE_TAB_IDX);
            context.sendBroadcast(i);
        } else {
            Intent i;
            if (!VenuesCache.getInstance().isCheckedIn() && venueId == 0){
                i = new Intent(context, MainActivity.class);
            } else {
                i = new Intent(context, VenueActivity.class);
                // An id of 0 means no venue was supplied; with an active check-in, the session's
                // venue is opened instead.
                if(venueId == 0) {
                    venueId = VenuesCache.getInstance().getSession().getVenueId();
                }
                i.putExtra(Constants.VENUE_ID, venueId);
                i.putExtra("tab_idx", VenueActivity.MESSAGE_TAB_IDX);
            }
            i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }

    }
}
