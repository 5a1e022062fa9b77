/*
 * Shows venues near the device in a list, with pull to refresh, a retry button after errors and a
 * button that opens the camera check-in screen. The first call of onConnected or onLocationChanged
 * while no location is stored starts the search. Later calls only update the stored location and
 * the distances the adapter shows. reload puts the message type and current location in a Bundle
 * for startTask, inherited from LocationFragment. Its onPreExecute and onPostExecute callbacks
 * switch the progress, error and empty views and fill the ResultsAdapter.
 */
package com.valdania.b2c.ui.main;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.location.LocationServices;
import com.valdania.R;
import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.api.ErrorCodes;
import com.valdania.b2c.api.ValdaniaMsgHandler;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.ui.chekin.CameraCheckInActivity;
import com.valdania.b2c.utils.SharedPreferencesUtils;
import com.valdania.to.operator.v01.VenueBaseTO;

import java.util.ArrayList;

public class NearestVenuesFragment extends LocationFragment {
	private ListView mListView;
	private View mEmptyView;
	private SwipeRefreshLayout mRefreshLayout;
	private ResultsAdapter mAdapter;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mFragmentView, mProgressView and mErrorView are not declared in this class, so they are
		// fields inherited from LocationFragment that the base class's callbacks can also reach.
		mFragmentView = inflater.inflate(R.layout.fragment_nearest_venuest, container, false);

		mListView = (ListView) mFragmentView.findViewById(R.id.list_view);
		mProgressView = mFragmentView.findViewById(R.id.progress_rl);
		mErrorView = mFragmentView.findViewById(R.id.error_rl);
		mErrorView.findViewById(R.id.reload_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The error view is hidden at once on tap; onPreExecute hides it again when the
				// task actually starts.
				mErrorView.setVisibility(View.GONE);
				reload();
			}
		});

		mFragmentView.findViewById(R.id.floating_action_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When a check-in is active, the camera screen gets the ACTION extra SCAN_QR;
				// otherwise it starts with no extras.
				if (VenuesCache.getInstance().isCheckedIn()) {
					Intent i = new Intent(getActivity(), CameraCheckInActivity.class);
					i.putExtra(CameraCheckInActivity.ACTION, CameraCheckInActivity.SCAN_QR);
					startActivity(i);
				} else {
					startActivity(new Intent(getActivity(), CameraCheckInActivity.class));
				}
			}
		});
		mEmptyView = mFragmentView.findViewById(R.id.empty_list);
		mRefreshLayout = (SwipeRefreshLayout) mFragmentView.findViewById(R.id.refresh_layout);
		// A swipe leaves the refresh spinner showing, so onPreExecute skips the full-screen
		// progress view and onPostExecute stops the spinner.
		mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				reload();
			}
		});
		return mFragmentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// With showHeader false and an empty partnership list (see onPostExecute), the adapter
		// holds only venue rows, with no title or divider rows.
		mAdapter = new ResultsAdapter(getActivity(), false);
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);
		// Only the first fix triggers a search; it is stored first so that reload sends it in the
		// request.
		if (mCurrentLocation == null) {
			mCurrentLocation = location;
			reload();
		}
		// Later fixes redraw the distances in each row but do not re-sort the list or search
		// again.
		mAdapter.setCurrentLocation(location);
		mCurrentLocation = location;
	}

	private void reload() {
		Bundle args = new Bundle();
		args.putInt("msgType", ValdaniaMsgHandler.MSG_SEARCH_NEAREST_VENUES);
		// This may be null when onConnected found no last known location.
		args.putParcelable("location1", mCurrentLocation);
		startTask(args, false);

	}

	@Override
	protected void onPostExecute(int msg, Bundle results, int error) {
		super.onPostExecute(msg, results, error);
		switch (msg) {
			case ValdaniaMsgHandler.MSG_SEARCH_NEAREST_VENUES:
				mRefreshLayout.setRefreshing(false);
				mProgressView.setVisibility(View.GONE);
				if (error == ErrorCodes.OK) {
					// The partnership list passed is empty, so every result goes to the regular
					// list and no divider row is added.
					mAdapter.swapData(new ArrayList<VenueBaseTO>(), (ArrayList<VenueBaseTO>) results.getSerializable("data"));
					// swapData built the rows in server order; this re-sorts them by distance when
					// the adapter has a location and rebuilds the rows.
					mAdapter.sortVenues();
					// With 0 or 1 result, the host MainActivity is switched to its search page.
					if (mAdapter.getCount() < 2 && getActivity() != null && getActivity() instanceof MainActivity) {
						((MainActivity) getActivity()).setSearchPage();
					}
				} else {
					// On failure the adapter keeps its previous rows, so the last successful
					// result stays visible behind the error view.
					mErrorView.setVisibility(View.VISIBLE);
				}
				// The empty view follows the row count on both the success and the error path.
				mEmptyView.setVisibility(mAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
				break;
			case ValdaniaMsgHandler.MSG_CHECK_VERSION:
				// MainActivity runs the version re-check through this fragment; only 0 marks the
				// version supported, and MainActivity reads this value on its next start.
				SharedPreferencesUtils.applyCompat(PreferenceManager.getDefaultSharedPreferences(ValdaniaApplication.getInstance()).edit()
						.putBoolean(ValdaniaApplication.getInstance().getString(R.string.pref_key_is_supported), error == 0));
				break;
		}
	}

	@Override
	protected void onPreExecute(int msg, Bundle args) {
		super.onPreExecute(msg, args);
		switch (msg) {
			case ValdaniaMsgHandler.MSG_SEARCH_NEAREST_VENUES:
				// isRefreshing is true only for a swipe-started reload; a button or
				// location-started one shows the progress view instead.
				if (!mRefreshLayout.isRefreshing()) {
					mProgressView.setVisibility(View.VISIBLE);
				}
				mErrorView.setVisibility(View.GONE);
				break;
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		super.onConnected(bundle);
		if (mCurrentLocation == null) {
			// getLastLocation can return null; reload still runs, and the request then carries a
			// null location.
			mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			reload();
		}
		// Every connection refreshes the stored location, so later reloads use the newest last
		// known fix.
		mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
	}

	@Override
	public void notifyCheckout() {
		// A checkout can arrive before onViewCreated has created the adapter; otherwise the rows
		// are redrawn so the checked-in highlight follows the cache.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
}
