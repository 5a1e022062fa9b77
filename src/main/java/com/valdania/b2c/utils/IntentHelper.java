/*
 * Opens a venue screen while keeping the number of venues held in the carousel within its limit.
 * The VenueBaseTO overload first makes sure VenuesCache holds an up-to-date wrapper when the venue
 * may be opened. It then always delegates to the id-based overload, which either shows a limit
 * dialog or starts VenueActivity and logs the selection event.
 */
package com.valdania.b2c.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valdania.R;
import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.api.user.CheckInTask;
import com.valdania.b2c.model.VenueWrapper;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.ui.carousel.CarouselActivity;
import com.valdania.b2c.ui.dialog.ThemedDialogFragment;
import com.valdania.b2c.ui.venue.VenueActivity;
import com.valdania.to.operator.v01.VenueBaseTO;

public class IntentHelper {

    public static void openVenue(Context context, VenueBaseTO venue) {
	VenuesCache venuesCache = VenuesCache.getInstance();
	int cnt = venuesCache.carouselSize();
	boolean isInCarousel = venuesCache.getCachedValues().containsKey(venue.getId());
	// A wrapper is created only when the carousel has room or the venue is already cached;
	// otherwise the id-based overload handles the full-carousel case.
	if(cnt < CarouselActivity.MAX_OPENED_CNT || isInCarousel) {
        VenueWrapper wrapper = VenuesCache.getInstance().getCachedValues().get(venue.getId());
        if(wrapper == null) {
            wrapper = new VenueWrapper(venue.getId());
            wrapper.setVenueBaseTO(venue);
            // Failures while registering the wrapper or setting up its language are only printed,
            // and the venue still opens.
            try {
                VenuesCache.getInstance().addVenueWrapper(wrapper, venue.getId());
                CheckInTask.setupLanguage(venue, wrapper, null, context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        wrapper.setVenueBaseTO(venue);
    }
	openVenue(context, venue.getName(), venue.getId(), true, 0);



    }

    public static void openVenue(Context context, String venueName, long venueId, boolean addToCarousel, int tab) {
		VenuesCache venuesCache = VenuesCache.getInstance();
		int cnt = venuesCache.carouselSize();
		boolean isInCarousel = venuesCache.getCachedValues().containsKey(venueId);
	    // The dialog needs a FragmentActivity; with any other context at the limit, VenueActivity
	    // starts anyway.
	    if (cnt >= CarouselActivity.MAX_OPENED_CNT && !isInCarousel && context instanceof FragmentActivity) {
		    ThemedDialogFragment.createDialog((FragmentActivity) context, context.getString(R.string.opened_venues), context.getString(R.string.max_venue_opened_reached), null);
	    } else {
		    Intent i = new Intent(context, VenueActivity.class);
		    // Starting an activity from a non-Activity context, such as a service or the
		    // application, requires a new task.
		    if(!(context instanceof Activity)) {
			    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    }
		    i.putExtra(Constants.VENUE_ID, venueId);
		    i.putExtra(Constants.VENUE_NAME, venueName);
		    i.putExtra("tab_idx", tab);
		    i.putExtra(Constants.ADD_TO_CAROUSEL, addToCarousel);

		    FirebaseAnalytics firebaseAnalytics = ValdaniaApplication.getInstance().getFirebaseAnalytics();
		    Bundle bundle = new Bundle();
		    firebaseAnalytics.logEvent(FirebaseConstants.EVENT_VENUE_SELECTED, bundle);

		    context.startActivity(i);
	    }
	}


}
