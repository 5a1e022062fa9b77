/*
 * Shows a venue screen that checks the user in automatically at fast-food venues. When the view is
 * created, the fragment looks up the venue in VenuesCache. A fast-food venue that is not already
 * checked in, while no regular check-in is active, starts a check-in task at once; otherwise
 * updateVenue loads or reuses the venue details. Task results arrive in onPostExecute, which
 * reports venues to the hosting activity's VenueCallbacks and shows the progress or error view.
 * mVenueId and the views are set in onCreateView, so the later lifecycle methods depend on it
 * having run.
 */
package com.valdania.b2c.ui.venue;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdania.R;
import com.valdania.b2c.api.ErrorCodes;
import com.valdania.b2c.api.ValdaniaMsgHandler;
import com.valdania.b2c.database.ContentProviderDb;
import com.valdania.b2c.model.VenueWrapper;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.to.operator.v01.CheckInTypeTO;
import com.valdania.to.operator.v01.VenueBaseTO;
import com.valdania.to.operator.v01.VenueTO;

public class AutomaticCheckInFragment extends VenueFragment {

	/**
	 * The hosting activity, cast in onAttach; the cast throws if the activity does not implement
	 * VenueCallbacks.
	 */
	private VenueHomeFragment.VenueCallbacks mCallbacks;

	/**
	 * The detailed venue last taken from the cache or from a venue-detail response.
	 */
	private VenueTO mVenue;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A missing extra gives venue id 0.
		mVenueId = getActivity().getIntent().getLongExtra("venueId", 0);
    	mFragmentView = inflater.inflate(R.layout.fragment_automatic, container, false);
    	mProgressView = mFragmentView.findViewById(R.id.progress_rl);
    	mErrorView = mFragmentView.findViewById(R.id.error_rl);
    	return mFragmentView;
	}

	
	/**
	 * Does nothing until onCreateView has set mProgressView. It fetches fresh details when the
	 * venue is not cached, when its wrapper reports it outdated, or when it is the checked-in
	 * venue and the cache asks for a refresh. Otherwise it hands the cached venue to the callbacks
	 * and hides the progress view.
	 */
	public void updateVenue(boolean refresh) {
		if (mProgressView != null) {
			VenuesCache cache = VenuesCache.getInstance();
			mVenue = cache.getVenueById(mVenueId);
			VenueWrapper wrapper = cache.getCachedValues().get(mVenueId);
			// True only when the current session belongs to this same venue.
			boolean checkedVenue = cache.isCheckedIn() && cache.getSession().getVenueId().equals(mVenueId);

			if (mVenue == null || (wrapper != null && wrapper.isVenueOutdated()) || (checkedVenue && cache.shouldRefreshAOA())) {
				mProgressView.setVisibility(View.VISIBLE);
				Bundle params = new Bundle();
				// venue details task
				params.putInt("msgType", ValdaniaMsgHandler.MSG_GET_VENUE_DETAIL);
				params.putLong("venueId", mVenueId);
				startTask(params, true);
				
				View button = mFragmentView.findViewById(R.id.btn_checkin);
				// The check-in button is disabled while details load; the null check allows
				// layouts that have no such button.
				if (button != null) {
					button.setEnabled(false);	
				}				
				return;
			} else {
				if (mCallbacks != null) {
					mCallbacks.venueDetailsLoaded(mVenue);
				}
			}
			if (mProgressView != null) {
				mProgressView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mCallbacks = (VenueHomeFragment.VenueCallbacks) activity;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		VenuesCache cache = VenuesCache.getInstance();
		// Falls back to the venue summary held in the wrapper when no detailed venue is cached.
		VenueBaseTO venueBaseTO = cache.getVenueById(mVenueId);
		if (venueBaseTO == null) {
			VenueWrapper wrapper = VenuesCache.getInstance().getCachedValues().get(mVenueId);
			if (wrapper != null) {
				venueBaseTO = wrapper.getVenueBaseTO();
			}
		}
		
		// Automatic check-in happens only for a known fast-food venue that is not already this
		// session's venue, and only while no regular check-in is active.
		boolean fastFood = venueBaseTO != null && cache.isVenueFastFoodType(venueBaseTO) 
				&& ! cache.isThisVenueCheckedIn(mVenueId) && ! cache.isRegularCheckin();
		
		if (fastFood) {
			callCheckIn(venueBaseTO);
		} else {
			updateVenue(false);
		}
	}

	


	@Override
	public void onMenuLoaded() {

	}

	/**
	 * Applies the same fast-food check-in rule to a venue delivered through this callback.
	 */
	@Override
	public void onVenueDetailsLoaded(VenueTO venueTO) {

		VenuesCache cache = VenuesCache.getInstance();
		boolean fastFood = cache.isVenueFastFoodType(venueTO) && ! cache.isThisVenueCheckedIn(mVenueId) && ! cache.isRegularCheckin();

		if (fastFood) {
			callCheckIn(venueTO);
		}
	}

	/**
	 * Starts the check-in task with the venue object and the AUTOMATIC check-in type; its result
	 * comes back under MSG_CHECK_IN_USING_SPOT_ID in onPostExecute.
	 */
	public void callCheckIn(VenueBaseTO venueBaseTO) {
		mProgressView.setVisibility(View.VISIBLE);
		Bundle bundle = new Bundle();
		// check-in task
		bundle.putInt("msgType", ValdaniaMsgHandler.MSG_CHECK_IN_USING_SPOT_ID);
		bundle.putSerializable("venueObject", venueBaseTO);
		bundle.putString("checkInType", CheckInTypeTO.AUTOMATIC.name());
		startTask(bundle,true);
	}

	@Override
	protected void onPreExecute(int msgType, Bundle params) {
		super.onPreExecute(msgType, params);
	}

	@Override
	protected void onPostExecute(int msgType, Bundle params, int errorCode) {
		super.onPostExecute(msgType, params, errorCode);
		switch (msgType) {
			case ValdaniaMsgHandler.MSG_GET_VENUE_DETAIL: {
				// Exceptions raised while handling the detail response are printed and not
				// rethrown.
				try {
					if (errorCode == ErrorCodes.OK) {
						mVenue = (VenueTO) params.getSerializable("data");
						mCallbacks.venueDetailsLoaded(mVenue);
						ContentValues cv = new ContentValues();
						cv.put("name", mVenue.getName());
						Activity activity = getActivity();
						// Copies the venue name into the carousel rows for this venue id through
						// the content provider.
						activity.getContentResolver().update(ContentProviderDb.CONTENT_URI_CAROUSEL,
								cv, "venue_id=" +
										mVenueId, null);
					}
					mProgressView.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			break;
			case ValdaniaMsgHandler.MSG_CHECK_IN_USING_SPOT_ID:
				mProgressView.setVisibility(View.GONE);
				if (errorCode == ErrorCodes.OK && mCallbacks != null) {
					VenuesCache cache = VenuesCache.getInstance();
					// After a successful check-in, the callbacks receive the venue read back from
					// the cache by id.
					VenueTO venueTO = cache.getVenueById(mVenueId);
					mCallbacks.venueDetailsLoaded(venueTO);
				}
				if (errorCode != ErrorCodes.OK) {
					mErrorView.setVisibility(View.VISIBLE);
				}
				break;
		}
	}
}
