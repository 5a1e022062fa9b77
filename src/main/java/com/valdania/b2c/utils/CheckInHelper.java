/*
 * Sends the user to the screen that matches how a venue does check-in: the camera scanner for
 * QR_CODES or the spot list for SPOT_LIST. The collection overload logs the check-in button event,
 * then either passes a single allowed type to the single-type overload or opens a chooser with all
 * of them. changeSpot reuses the same two screens with a change-spot action instead of a fresh
 * check-in.
 */
package com.valdania.b2c.utils;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valdania.R;
import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.api.ValdaniaMsgHandler;
import com.valdania.b2c.ui.ValdaniaActivity;
import com.valdania.b2c.ui.chekin.CameraCheckInActivity;
import com.valdania.b2c.ui.chekin.ChooseCheckInMethodActivity;
import com.valdania.b2c.ui.chekin.SpotListCheckInActivity;
import com.valdania.to.operator.v01.CheckInTypeTO;
import com.valdania.to.operator.v01.VenueAllowedCheckInTypeTO;
import com.valdania.to.operator.v01.VenueBaseTO;

import java.io.Serializable;
import java.util.Collection;

public class CheckInHelper {;

	public static void checkIntoVenue(ValdaniaActivity activity, VenueBaseTO venue, VenueAllowedCheckInTypeTO checkInType)
	{
		// Types other than QR_CODES and SPOT_LIST fall through the switch, so no screen starts.
		switch (checkInType.getCheckInTypeTO())
		{
			case QR_CODES:
				Intent i = new Intent(activity, CameraCheckInActivity.class);
				// The camera screen gets only the venue id, under a literal key rather than a
				// Constants entry.
				i.putExtra("from_venue", venue.getId());
				activity.startActivity(i);
				break;

			case SPOT_LIST:

				Intent intent = new Intent(activity,SpotListCheckInActivity.class);
				intent.putExtra(Constants.DATA, venue);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

				break;
		}
	}

	public static void checkIntoVenue(ValdaniaActivity activity, VenueBaseTO venue, Collection<VenueAllowedCheckInTypeTO> checkInTypeTOs)
	{
		FirebaseAnalytics firebaseAnalytics = ValdaniaApplication.getInstance().getFirebaseAnalytics();
		Bundle bundle = new Bundle();
		firebaseAnalytics.logEvent(FirebaseConstants.EVENT_CHECK_IN_BTN, bundle);

		// Only exactly one type skips the chooser, so an empty collection also opens
		// ChooseCheckInMethodActivity. The cast below needs a Serializable collection
		// implementation and otherwise throws ClassCastException.
		if(checkInTypeTOs.size() == 1)
		{
			checkIntoVenue(activity, venue, checkInTypeTOs.iterator().next());
		}
		else
		{
			Intent intent = new Intent(activity, ChooseCheckInMethodActivity.class);
			intent.putExtra(Constants.DATA, (Serializable) checkInTypeTOs);
			intent.putExtra(Constants.VENUE, venue);
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		}
	}



	public static void changeSpot(FragmentActivity activity, VenueBaseTO venue, CheckInTypeTO checkInType)
	{
		switch (checkInType)
		{
			case QR_CODES:
				Intent i = new Intent(activity, CameraCheckInActivity.class);
				i.putExtra(CameraCheckInActivity.ACTION, CameraCheckInActivity.CHANGE_SPOT);
				activity.startActivity(i);
				// Only the QR path finishes the calling activity; the spot-list path leaves it on
				// the back stack.
				activity.finish();
				break;

			case SPOT_LIST:
				Intent intent = new Intent(activity,SpotListCheckInActivity.class);
				intent.putExtra(Constants.DATA, venue);
				intent.putExtra(Constants.ACTION_CODE, ValdaniaMsgHandler.MSG_CHANGE_SPOT);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				break;
		}
	}
}
