/*
 * Lets the user pick a spot at a venue, either to check in or to change spot, but loads the
 * venue's spots only once a location update falls within the venue's check-in distance. onResume
 * clears the list, checks that a location provider is on and arms a 20-second timeout.
 * onLocationChanged or the reload button cancels that timeout and starts the spot load, and
 * onPostExecute fills the adapter. Searching filters the loaded list by words in the spot and
 * group names. Tapping a spot may ask for a PIN before performAction runs, and the task result
 * then decides the dialogs, geofence registration and the jump to VenueActivity.
 */
package com.valdania.b2c.ui.chekin;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.valdania.R;
import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.api.ErrorCodes;
import com.valdania.b2c.api.ValdaniaMsgHandler;
import com.valdania.b2c.gcm.GcmRegisterService;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.ui.dialog.PinCodeDialogFragment;
import com.valdania.b2c.ui.dialog.ThemedDialogFragment;
import com.valdania.b2c.ui.main.LocationFragment;
import com.valdania.b2c.ui.venue.VenueActivity;
import com.valdania.b2c.utils.FirebaseConstants;
import com.valdania.b2c.utils.GeofenceHelper;
import com.valdania.b2c.utils.SpotHelper;
import com.valdania.to.operator.v01.CheckInTypeTO;
import com.valdania.to.operator.v01.SpotTO;
import com.valdania.to.operator.v01.VenueAllowedCheckInTypeTO;
import com.valdania.to.operator.v01.VenueBaseTO;

import java.util.ArrayList;

/**
 * Implements ResultCallback only to receive the geofence registration result, which onResult
 * ignores.
 */
public class SpotListCheckInFragment extends LocationFragment implements ResultCallback<Status> {

    /**
     * Static handler on the main looper, shared by every instance; each instance posts and removes
     * only its own mRunnable, so one fragment's timeout never cancels another's.
     */
    private static Handler sHandler = new Handler(ValdaniaApplication.getInstance().getMainLooper());

    private ListView mListView;

    private SearchView mSearchView;

    private SpotsAdapter mAdapter;

    private ArrayList<SpotTO> mSpots = new ArrayList<>();

    private View mLocationErrorView;

    private TextView mErrorTextView;

    private VenueBaseTO mVenue;

    /**
     * Milliseconds (20 s) allowed after onResume for an in-range location before the too-far error
     * is shown.
     */
    private static final long DELAY_LOCATION = 20000;

    /**
     * Timeout posted by onResume and removed by onPause, by a reload or by an in-range location
     * update; when it fires, the progress and generic error views are replaced by the location
     * error view saying the user is too far away.
     */
    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            // The handler can outlive the fragment's attachment, so the runnable does nothing once
            // the fragment is detached or no longer added.
            if (!isDetached() && isAdded()) {
                FirebaseAnalytics firebaseAnalytics = ValdaniaApplication.getInstance().getFirebaseAnalytics();
                Bundle bundle = new Bundle();
                // The analytics event is skipped when no venue was passed, but the error is still
                // shown.
                if (mVenue != null) {
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(mVenue.getId()));
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, String.valueOf(mVenue.getName()));
                    firebaseAnalytics.logEvent(FirebaseConstants.EVENT_CHECK_IN_TOO_FAR, bundle);
                }
                mErrorTextView.setText(getString(R.string.text_location_too_far));
                mProgressView.setVisibility(View.GONE);
                mErrorView.setVisibility(View.GONE);
                mLocationErrorView.setVisibility(View.VISIBLE);
            }
        }
    };

    public SpotListCheckInFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.fragment_spot_list_chek_in, container, false);
        mProgressView = mFragmentView.findViewById(R.id.progress_rl);
        mErrorView = mFragmentView.findViewById(R.id.error_rl);
        // Retry after a failed spot load: it reloads only when the last known location is within
        // range and nothing is listed, otherwise the tap does nothing.
        mErrorView.findViewById(R.id.reload_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Venue coordinates wrapped in a Location so distanceTo can give the straight-line
                // distance in metres; the provider string is only a label.
                Location loc = new Location("dummy");
                loc.setLatitude(mVenue.getLatitude());
                loc.setLongitude(mVenue.getLongitude());

                // mCurrentLocation is null until a fix has arrived, and then no reload happens.
                if (mCurrentLocation != null && mCurrentLocation.distanceTo(loc) <= mVenue.getMaxDistanceForCheckIn()) {
                    if (mAdapter.getCount() == 0) {
                        sHandler.removeCallbacks(mRunnable);
                        Bundle params = new Bundle();
                        params.putInt("msgType", ValdaniaMsgHandler.MSG_GET_SPOT_GROUPS);
                        params.putLong("venueId", mVenue.getId());
                        startTask(params, true);
                    }
                }
            }
        });
        mListView = (ListView) mFragmentView.findViewById(R.id.list_view);
        mLocationErrorView = mFragmentView.findViewById(R.id.error_location);
        mErrorTextView = (TextView) mLocationErrorView.findViewById(R.id.error_text);
        // The venue must be passed as the serializable "data" argument; every distance check,
        // analytics event, PIN rule and check-in reads it.
        mVenue = (VenueBaseTO) getArguments().getSerializable("data");
        return mFragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter starts with its own empty list, and the list view stays hidden until the
        // spot load succeeds.
        mAdapter = new SpotsAdapter(new ArrayList<SpotTO>());
        mListView.setAdapter(mAdapter);
        mListView.setVisibility(View.GONE);
        mSearchView = (SearchView) mFragmentView.findViewById(R.id.search_view);
        // Kept expanded with the hint visible but not focusable, so opening the screen does not
        // raise the keyboard.
        mSearchView.setIconified(false);
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setQueryHint(getString(R.string.search));
        mSearchView.setFocusable(false);
        mSearchView.clearFocus();
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting hides the keyboard and filters again; returning false leaves the
                // SearchView's default submit handling in place.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                mAdapter.getFilter().filter(s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Filtering runs on every keystroke, so the list narrows as the user types.
                mAdapter.getFilter().filter(s);
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        // Each resume starts from a blank state, with progress shown and the list hidden and
        // emptied, so spots load again only after a fresh in-range location.
        mProgressView.setVisibility(View.VISIBLE);
        mErrorView.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        // After a successful load the adapter holds the same list object as mSpots, so this also
        // empties the fragment's full list; after a search it holds the filtered copy instead.
        mAdapter.clearSpots();
        mLocationErrorView.setVisibility(View.GONE);
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsEnabled = false;
        // A provider check that throws is treated as a disabled provider.
        try {
            isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        boolean isNetworkEnabled = false;
        try {
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        // With both providers off no timeout is posted and the progress view stays up; coming back
        // from the settings screen runs onResume and this check again.
        if (!isGpsEnabled && !isNetworkEnabled) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.title_location_disabled)
                    .setMessage(R.string.text_location_disabled)
                    .setPositiveButton(R.string.label_turn_on, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            getActivity().startActivity(myIntent);
                        }
                    })
                    .setNegativeButton(R.string.close, null)
                    .show();
        } else {
            sHandler.postDelayed(mRunnable, DELAY_LOCATION);
        }
        // The base onResume runs only after the views are reset and the timeout is armed.
        super.onResume();

    }

    @Override
    public void onLocationChanged(Location location) {
        Location loc = new Location("dummy");
        loc.setLatitude(mVenue.getLatitude());
        loc.setLongitude(mVenue.getLongitude());

        // Example: with a maximum check-in distance of 100 m, a fix 80 m away loads the spots,
        // while one 150 m away changes nothing and the timeout keeps running.
        if (location.distanceTo(loc) <= mVenue.getMaxDistanceForCheckIn()) {
            // An empty adapter means nothing is loaded yet, so later updates do not reload a list
            // already shown; a search with no matches also counts as empty and lets an update
            // reload.
            if (mAdapter.getCount() == 0) {
                sHandler.removeCallbacks(mRunnable);
                Bundle params = new Bundle();
                params.putInt("msgType", ValdaniaMsgHandler.MSG_GET_SPOT_GROUPS);
                params.putLong("venueId", mVenue.getId());
                startTask(params, true);
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the timeout keeps it from firing while the fragment is off screen; onResume
        // posts a fresh one.
        sHandler.removeCallbacks(mRunnable);
    }

    @Override
    protected void onPreExecute(int msg, Bundle params) {
        super.onPreExecute(msg, params);
        switch (msg) {
            case ValdaniaMsgHandler.MSG_GET_SPOT_GROUPS: // load spots
                mErrorView.setVisibility(View.GONE);
                mProgressView.setVisibility(View.VISIBLE);
                break;
            case ValdaniaMsgHandler.MSG_CHECK_IN_USING_SPOT_ID: // check in
                // Play Services availability is checked here and stored in params under
                // "googlePlayServicesAvailable" before the check-in runs.
                boolean googlePlayServicesAvailable = GcmRegisterService.checkPlayServices(getActivity());
                params.putBoolean("googlePlayServicesAvailable", googlePlayServicesAvailable);
                showProgressDialog();
                break;
            case ValdaniaMsgHandler.MSG_CHANGE_SPOT: // change spot
                showProgressDialog();
                break;
        }
    }

    @Override
    protected void onPostExecute(int msg, Bundle params, int errorCode) {
        super.onPostExecute(msg, params, errorCode);
        switch (msg) {
            case ValdaniaMsgHandler.MSG_GET_SPOT_GROUPS:
                // On failure the error view with its reload button is shown; on success the loaded
                // list becomes both the fragment's full list used for filtering and the adapter's
                // list.
                if (errorCode != ErrorCodes.OK) {
                    mErrorView.setVisibility(View.VISIBLE);
                } else {
                    mSpots = (ArrayList<SpotTO>) params.getSerializable("data");
                    mAdapter.setSpots(mSpots);
                    mAdapter.notifyDataSetChanged();
                    mListView.setVisibility(View.VISIBLE);
                }
                // Either outcome ends the wait for a location, so the too-far view is hidden.
                mLocationErrorView.setVisibility(View.GONE);
                mProgressView.setVisibility(View.GONE);
                break;
            case ValdaniaMsgHandler.MSG_CHECK_IN_USING_SPOT_ID:
                hideProgressDialog();
                // Error codes not listed here only close the progress dialog.
                switch (errorCode) {
                    case ErrorCodes.FAILED:
                        ThemedDialogFragment.createDialog(getActivity(), R.string.sorry, R.string.request_failed, null);
                        break;
                    case ErrorCodes.CONNECTION:
                        ThemedDialogFragment.createDialog(getActivity(), R.string.sorry, R.string.check_internet_connection, null);
                        break;
                    case ErrorCodes.UNSUPPORTED:
                        ThemedDialogFragment.createDialog(getActivity(), R.string.sorry, R.string.cant_check_in, null);
                        break;
                    case ErrorCodes.INVALID_SPOT:
                        ThemedDialogFragment.createDialog(getActivity(), R.string.sorry, R.string.invalid_spot, null);
                        break;
                    case ErrorCodes.OK:
                        // Geofences for the venue are registered with this fragment as the result
                        // callback, then VenueActivity opens for the session's venue id taken from
                        // VenuesCache rather than mVenue; CLEAR_TOP closes any activities above an
                        // existing VenueActivity in the task.
                        LocationServices.GeofencingApi.addGeofences(
                                mGoogleApiClient,
                                GeofenceHelper.getGeofencingRequest(mVenue),
                                GeofenceHelper.getGeofencePendingIntent(getActivity(), mVenue)
                        ).setResultCallback(this);

                        Intent i = new Intent(getActivity(), VenueActivity.class);
                        i.putExtra("venueId", VenuesCache.getInstance().getSession().getVenueId());
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        getActivity().startActivity(i);
                        break;
                    case ErrorCodes.PLAY_SERVICES:
                        ThemedDialogFragment.createDialog(getActivity(), R.string.sorry, R.string.gps_not_connected, null);
                        break;
                }
                break;
            case ValdaniaMsgHandler.MSG_CHANGE_SPOT:
                hideProgressDialog();
                switch (errorCode) {
                    case ErrorCodes.CONNECTION:
                        ThemedDialogFragment.createDialog(getActivity(), R.string.sorry, R.string.connection_changing_spot, null);
                        break;
                    case ErrorCodes.WRONG_SPOT:
                        ThemedDialogFragment.createDialog(getActivity(), R.string.sorry, R.string.invalid_qr_code, null);
                        break;
                    case ErrorCodes.SAME_SPOT:
                        ThemedDialogFragment.createDialog(getActivity(), R.string.sorry, R.string.same_spot, null);
                        break;
                    case ErrorCodes.OK:
                        // The confirmation appears only while VenuesCache reports a check-in, and
                        // now_new_spot is filled with the checked-in venue's name and the new
                        // spot's name.
                        if (VenuesCache.getInstance().isCheckedIn()) {
                            SpotTO spot = VenuesCache.getInstance().getSession().getSpot();
                            String spotName = SpotHelper.getSpotName(spot);
                            String dialogMsg = getString(R.string.now_new_spot);
                            dialogMsg = String.format(dialogMsg, VenuesCache.getInstance().getCheckedVenueName(), spotName);
                            // Both the OK and the close button lead back to VenueActivity for the
                            // session's venue.
                            ThemedDialogFragment.createDialog(getActivity(), getString(R.string.change_spot_successfully), dialogMsg, new ThemedDialogFragment.Callbacks() {
                                @Override
                                public void onOkClick() {
                                    Intent i = new Intent(getActivity(), VenueActivity.class);
                                    i.putExtra("venueId", VenuesCache.getInstance().getSession().getVenueId());
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    getActivity().startActivity(i);
                                }

                                @Override
                                public void onCloseClick() {
                                    Intent i = new Intent(getActivity(), VenueActivity.class);
                                    i.putExtra("venueId", VenuesCache.getInstance().getSession().getVenueId());
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    getActivity().startActivity(i);
                                }
                            });
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Geofence registration results are ignored.
     */
    @Override
    public void onResult(Status status) {

    }

    /**
     * Runs the task chosen by the "actionCode" argument, which defaults to check-in. Check-in
     * sends the spot's numeric id with the venue and SPOT_LIST as the check-in type, while
     * change-spot sends the spot's token as a String under the same "id" key. Any other action
     * code does nothing.
     */
    public void performAction(final SpotTO spotTO) {
        switch (getArguments().getInt("actionCode", ValdaniaMsgHandler.MSG_CHECK_IN_USING_SPOT_ID)) {
            case ValdaniaMsgHandler.MSG_CHECK_IN_USING_SPOT_ID:
                Bundle params = new Bundle();
                params.putInt("msgType", ValdaniaMsgHandler.MSG_CHECK_IN_USING_SPOT_ID);
                params.putLong("id", spotTO.getId());
                params.putSerializable("venueObject", mVenue);
                params.putString("checkInType", CheckInTypeTO.SPOT_LIST.name());
                startTask(params, true);
                break;
            case ValdaniaMsgHandler.MSG_CHANGE_SPOT:
                Bundle changeSpotParams = new Bundle();
                changeSpotParams.putInt("msgType", ValdaniaMsgHandler.MSG_CHANGE_SPOT);
                changeSpotParams.putString("id", spotTO.getToken());
                startTask(changeSpotParams, true);
                break;

        }
    }

    /**
     * Shows one TextView per spot; its list is either the loaded list or a filtered copy published
     * by getFilter.
     */
    class SpotsAdapter extends BaseAdapter implements Filterable {

        private ArrayList<SpotTO> mSpots;

        SpotsAdapter(ArrayList<SpotTO> spots) {
            super();
            mSpots = spots;
        }

        /**
         * Stores the reference without copying, so the adapter and the caller share one list;
         * callers must call notifyDataSetChanged themselves.
         */
        public void setSpots(ArrayList<SpotTO> spots) {
            mSpots = spots;
        }

        @Override
        public int getCount() {
            return mSpots.size();
        }

        @Override
        public Object getItem(int position) {
            return mSpots.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused as they are, and each bind replaces the click listener so
            // it acts on the spot at this position.
            TextView actionView = null;
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.action, null);
                actionView = (TextView) convertView;
            } else {
                actionView = (TextView) convertView;
            }

            final SpotTO spotTO = mSpots.get(position);
            String spotName = SpotHelper.getSpotName(spotTO);
            actionView.setText(spotName);
            // Removes any compound drawables from the inflated layout, leaving text only.
            actionView.setCompoundDrawables(null, null, null, null);
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VenueAllowedCheckInTypeTO checkInTypeTO = null;
                    // The first SPOT_LIST entry among the venue's allowed check-in types decides
                    // whether a PIN is needed.
                    for (VenueAllowedCheckInTypeTO allowed : mVenue.getVenueAllowedCheckInTypes()) {
                        if (allowed.getCheckInTypeTO().equals(CheckInTypeTO.SPOT_LIST)) {
                            checkInTypeTO = allowed;
                            break;
                        }
                    }

                    // A PIN dialog appears only when the spot has a non-empty PIN and the venue's
                    // SPOT_LIST type requires one; otherwise the action runs at once.
                    if (spotTO.getPinCode() != null && !spotTO.getPinCode().contentEquals("") && checkInTypeTO != null && checkInTypeTO.getRequiresPinCode()) {
                        final PinCodeDialogFragment fragment = new PinCodeDialogFragment();
                        fragment.setCallbacks(new ThemedDialogFragment.Callbacks() {
                            @Override
                            public void onCloseClick() {

                            }

                            @Override
                            public void onOkClick() {
                                // A matching PIN runs the action and closes the dialog; a wrong
                                // one shows a toast and leaves the dialog open for another try,
                                // and closing it does nothing.
                                if (fragment.getPinCode().contentEquals(spotTO.getPinCode())) {
                                    performAction(spotTO);
                                    fragment.dismiss();
                                } else {
                                    Toast.makeText(getActivity(), getString(R.string.text_wrong_pin), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        fragment.show(getActivity().getSupportFragmentManager(), "PinCodeDialogFragment");
                    } else {
                        performAction(spotTO);
                    }
                }
            });
            return convertView;
        }

        /**
         * Clears the list in place, which also empties any list that shares the same object.
         */
        public void clearSpots() {
            mSpots.clear();
            notifyDataSetChanged();
        }

        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The filtered list replaces the adapter's list, so a later clearSpots empties
                    // the filtered copy rather than the fragment's full list.
                    mSpots = (ArrayList<SpotTO>) results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Builds a new list rather than changing either existing one, and the matches
                    // are handed to publishResults for display.
                    ArrayList<SpotTO> filteredResults = new ArrayList<>();

                    // Filters the fragment's full spot list, not the adapter's current subset
                    String[] constraints = constraint.toString().toLowerCase().split(" ");
                    for (SpotTO spot : SpotListCheckInFragment.this.mSpots) {
                        boolean contains = true;

                        String spotName;
                        String spotGroupName;
                        for (String word : constraints) {
                            spotName = spot.getName() == null ? "" : spot.getName();
                            spotGroupName = spot.getSpotGroup() != null && spot.getSpotGroup().getName() != null ? spot.getSpotGroup().getName() : "";

                            // Every space-separated, lower-cased word must appear in the spot name
                            // or its group name, with null names counted as empty. Example: "bar
                            // 12" keeps a spot named "Table 12" in group "Bar", since "bar" is in
                            // the group and "12" is in the name. An empty query splits into one
                            // empty word, which every name contains, so all spots come back.
                            contains &= spotName.toLowerCase().contains(word) || spotGroupName.toLowerCase().contains(word);
                        }

                        if (contains) {
                            filteredResults.add(spot);
                        }
                    }

                    FilterResults results = new FilterResults();
                    results.values = filteredResults;
                    return results;
                }
            };

            return filter;
        }
    }
}
