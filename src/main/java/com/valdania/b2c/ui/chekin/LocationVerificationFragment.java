/*
 * For each location update that LocationFragment delivers, measures the distance to the venue
 * passed under "data". Within the venue's maximum check-in distance, it opens
 * SpotListCheckInActivity with the same arguments. Farther away, it does nothing and waits for the
 * next update.
 */
package com.valdania.b2c.ui.chekin;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdania.R;
import com.valdania.b2c.ui.main.LocationFragment;
import com.valdania.to.operator.v01.VenueBaseTO;

public class LocationVerificationFragment extends LocationFragment {

    private VenueBaseTO mVenue;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.fragment_location_verification, container, false);
        mVenue = (VenueBaseTO) getArguments().getSerializable("data");
        return mFragmentView;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The provider name is never read; only the coordinates are used, by distanceTo.
        Location loc = new Location("dummy");
        loc.setLatitude(mVenue.getLatitude());
        loc.setLongitude(mVenue.getLongitude());
        // distanceTo returns meters, so the limit is compared as meters. For example, 120 m away
        // with a limit of 150 opens the spot list, while 200 m does not.
        if (location.distanceTo(loc) <= mVenue.getMaxDistanceForCheckIn()) {
            Intent i = new Intent(getActivity(), SpotListCheckInActivity.class);
            // The same arguments, including the "data" venue, are passed on to the spot list
            // screen.
            i.putExtras(getArguments());
            startActivity(i);
            getActivity().overridePendingTransition(com.valdania.R.anim.slide_in_left,
                    com.valdania.R.anim.slide_out_left);
        }
    }

}
