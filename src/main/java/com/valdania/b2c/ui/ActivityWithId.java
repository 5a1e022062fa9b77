package com.valdania.b2c.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;

import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.database.ContentProviderDb;
import com.valdania.b2c.model.VenueWrapper;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.ui.main.MainActivity;
import com.valdania.b2c.ui.venue.VenueActivity;
import com.valdania.b2c.utils.ActivitiesStack;

import java.util.HashMap;

/**
 * Abstract class that handles adding, finishing and caching of activities by their id (VenueActivity -> venueId, other activities -> getId()).
 */
public abstract class ActivityWithId extends ValdaniaActivity {
	

    /**
     * Registers this activity in the shared stack keyed by id, so at most one activity per key
     * stays open. Venue ids and getId() values share the same key space.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		HashMap<Long, Activity> activities = ActivitiesStack.getInstance().getActivities();
        
		if (this instanceof VenueActivity) {
			//in case user opens a venue while an activity for the same venue is already open,
			//we get rid of the old (opened) activity and keep this one
			Long venueId = getIntent().getLongExtra("venueId", -1L);
			if (activities.containsKey(venueId)) {
				Activity previousVenue = activities.remove(venueId);
				previousVenue.finish();
			} 
			else {
		    	HashMap<Long, VenueWrapper> venuesCachedValues = VenuesCache.getInstance().getCachedValues();
		    	if (!venuesCachedValues.containsKey(venueId)) {
					VenueWrapper venueWrapper = new VenueWrapper(venueId);
					venuesCachedValues.put(venueId, venueWrapper);
		    	}
				//update carousel
		    	ContentValues cv = new ContentValues();
		    	cv.put("venue_id", venueId);
		    	getContentResolver().insert(ContentProviderDb.CONTENT_URI_CAROUSEL, cv);
			}
			activities.put(venueId, this);
		}
		else if (this instanceof MainActivity) {
			Long id = getId();
			
			//update carousel
	    	ContentValues cv = new ContentValues();
	    	cv.put("venue_id", id);
	    	getContentResolver().insert(ContentProviderDb.CONTENT_URI_CAROUSEL, cv);
			
			activities.put(id, this);
		}
		else {
			Long id = getId();
			if (activities.get(id) != null) {
				Activity previousActivity = activities.remove(id);
				previousActivity.finish();
			} 
			activities.put(id, this);
		}
    }

	public abstract Long getId(); 
    
    
	/**
	 * Another activity's onStart can run before this one's onStop, so the front marker is
	 * overwritten here rather than cleared first.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		//remember which activity is in front
		ValdaniaApplication.getInstance().setActivityInFront(getId());
	}

	
	@Override
	protected void onStop() {
		super.onStop();
		// Clear the marker only if it still points at this activity, so a newer front activity
		// keeps its marker.
		if (ValdaniaApplication.getInstance().getActivityInFront().equals(getId())) {
			ValdaniaApplication.getInstance().setActivityInFront(-1L);
		}
	}




}
