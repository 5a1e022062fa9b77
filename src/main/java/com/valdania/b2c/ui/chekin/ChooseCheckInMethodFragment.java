/*
 * Lists the check-in types passed under "data" for the venue passed under "venueObject", one
 * tappable row per type. Row labels come from the venue's cached VenueWrapper when one exists,
 * otherwise from the enum names. Tapping a row calls CheckInHelper.checkIntoVenue with that type.
 */
package com.valdania.b2c.ui.chekin;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valdania.R;
import com.valdania.b2c.model.VenueWrapper;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.ui.ValdaniaActivity;
import com.valdania.b2c.ui.ValdaniaFragment;
import com.valdania.b2c.utils.CheckInHelper;
import com.valdania.to.operator.v01.CheckInTypeTO;
import com.valdania.to.operator.v01.VenueAllowedCheckInTypeTO;
import com.valdania.to.operator.v01.VenueBaseTO;

import java.util.ArrayList;
import java.util.Iterator;

public class ChooseCheckInMethodFragment extends ValdaniaFragment {

    private ListView mListView;
    private CheckInMethodsAdapter mAdapter;
    private VenueBaseTO mVenue;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.fragment_choose_check_in, container, false);
        mListView = (ListView) mFragmentView.findViewById(R.id.list_view);
        // Read here because onViewCreated and the adapter both depend on mVenue.
        mVenue = (VenueBaseTO) getArguments().getSerializable("venueObject");
        return mFragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter removes entries from this list in place.
        ArrayList<VenueAllowedCheckInTypeTO> mCheckInTypes = (ArrayList<VenueAllowedCheckInTypeTO>) getArguments().getSerializable("data");
        // Null when the venue is not in the cache; rows then show raw enum names.
        VenueWrapper wrapper = VenuesCache.getInstance().getCachedValues().get(mVenue.getId());
        mAdapter = new CheckInMethodsAdapter(mCheckInTypes, wrapper);
        mListView.setAdapter(mAdapter);
    }

    class CheckInMethodsAdapter extends BaseAdapter {
        private ArrayList<VenueAllowedCheckInTypeTO> mCheckInTypes;
        private VenueWrapper mWrapper;

        CheckInMethodsAdapter(ArrayList<VenueAllowedCheckInTypeTO> checkInTypes, VenueWrapper wrapper) {
            mCheckInTypes = checkInTypes;
            mWrapper = wrapper;
            // Spot list check-in needs the venue's coordinates
            if(mVenue.getLatitude()==null || mVenue.getLongitude()==null){
                // Removes through the iterator, which avoids a ConcurrentModificationException
                // while looping.
                Iterator<VenueAllowedCheckInTypeTO> iterator = mCheckInTypes.iterator();
                while(iterator.hasNext()){
                    VenueAllowedCheckInTypeTO checkInTypeTO = iterator.next();
                    if(checkInTypeTO.getCheckInTypeTO().equals(CheckInTypeTO.SPOT_LIST)){
                        iterator.remove();
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return mCheckInTypes.size();
        }

        @Override
        public Object getItem(int position) {
            return mCheckInTypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; taps are handled by each row's own listener, not by item
            // ids.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextView actionView;
            // Reuses a recycled row when the list offers one, and inflates R.layout.action
            // otherwise.
            if (convertView == null) {
                actionView = (TextView) View.inflate(getActivity(), R.layout.action, null);
            } else {
                actionView = (TextView) convertView;
            }
            CheckInTypeTO checkInTypeTO = mCheckInTypes.get(position).getCheckInTypeTO();
            String checkInType = checkInTypeTO.name();
            if (mWrapper != null) {
                // Looks up the display name by the enum name.
                checkInType = mWrapper.getCheckInType(checkInType).getName();
            }
            actionView.setText(checkInType);
            // Clears any compound drawables the row layout may carry.
            actionView.setCompoundDrawables(null, null, null, null);

            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is final, so each listener passes the type of the row it was
                    // attached to.
                    CheckInHelper.checkIntoVenue((ValdaniaActivity) getActivity(), mVenue, mCheckInTypes.get(position));
                }
            });
            return actionView;
        }
    }

}
