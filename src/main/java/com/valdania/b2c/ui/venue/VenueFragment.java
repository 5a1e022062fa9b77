/*
 * Base for venue fragments that hold a venue id and react to venue-detail and menu loads.
 */
package com.valdania.b2c.ui.venue;

import com.valdania.b2c.ui.ValdaniaFragment;
import com.valdania.to.operator.v01.VenueTO;

public abstract class VenueFragment extends ValdaniaFragment {
	protected Long mVenueId;
	
	abstract public void onVenueDetailsLoaded(VenueTO venueTO);
	abstract public void onMenuLoaded();
}
