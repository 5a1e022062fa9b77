/*
 * Loads the venue list for the MSG_RECENT_VENUES request each time the fragment resumes and shows
 * it in a ResultsAdapter, with an error view that has a reload button and an empty view. Location
 * updates never trigger a request. They only change the distances shown and the location sent with
 * the next reload. reload goes through the inherited startTask, and the onPreExecute and
 * onPostExecute callbacks update the views when the task starts and ends.
 */
package com.valdania.b2c.ui.main;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.common.ConnectionResult;
import com.valdania.R;
import com.valdania.b2c.api.ErrorCodes;
import com.valdania.b2c.api.ValdaniaMsgHandler;
import com.valdania.to.operator.v01.VenueBaseTO;

import java.util.ArrayList;

public class RecentVenuesFragment extends LocationFragment {
	private ListView mListView;
	private View mEmptyView;
	private ResultsAdapter mAdapter;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mFragmentView = inflater.inflate(R.layout.fragment_recent, container, false);
		mListView = (ListView) mFragmentView.findViewById(R.id.list_view);
		mProgressView = mFragmentView.findViewById(R.id.progress_rl);
		mErrorView = mFragmentView.findViewById(R.id.error_rl);
		mErrorView.findViewById(R.id.reload_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The error view is not hidden here; onPreExecute hides it when the task starts.
				reload();
			}
		});
		mEmptyView = mFragmentView.findViewById(R.id.empty_list);
		return mFragmentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mAdapter = new ResultsAdapter(getActivity(), false);
		mListView.setAdapter(mAdapter);
		// The progress view is shown once, when the view is created, and only onPostExecute hides
		// it; later reloads do not show it again.
		mProgressView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Unlike the nearest list, no reload happens here, and the row order stays as it is until
		// the next reload.
		mAdapter.setCurrentLocation(location);
		mCurrentLocation = location;
	}

	private void reload() {
		Bundle args = new Bundle();
		args.putInt("msgType", ValdaniaMsgHandler.MSG_RECENT_VENUES);
		// On the first resume this is null unless a location update has already arrived.
		args.putParcelable("location1", mCurrentLocation);
		startTask(args, false);
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		//do nothing
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is requested again on every resume, so returning to this page refreshes it.
		reload();
	}

	@Override
	protected void onPostExecute(int msg, Bundle results, int error) {
		super.onPostExecute(msg, results, error);
		switch (msg) {
			case ValdaniaMsgHandler.MSG_RECENT_VENUES:
				mProgressView.setVisibility(View.GONE);
				if (error == ErrorCodes.OK) {
					mAdapter.swapData(new ArrayList<VenueBaseTO>(), (ArrayList<VenueBaseTO>) results.getSerializable("data"));
					// sortVenues orders by distance only when the adapter has received a location;
					// otherwise rows keep server order.
					mAdapter.sortVenues();
				} else {
					mErrorView.setVisibility(View.VISIBLE);
				}
				mEmptyView.setVisibility(mAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
				break;
		}
	}

	@Override
	protected void onPreExecute(int msg, Bundle args) {
		super.onPreExecute(msg, args);
		switch (msg) {
			case ValdaniaMsgHandler.MSG_RECENT_VENUES:
				mErrorView.setVisibility(View.GONE);
				break;
		}
	}
}
