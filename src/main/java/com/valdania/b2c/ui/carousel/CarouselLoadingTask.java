/*
 * Reads every venue id from the carousel content provider on a background thread, sorted by venue
 * id. It then installs the ids in the adapter, attaches the adapter to the pager on the start
 * venue's page and fades the pager in over ANIM_DUR. When done it clears the activity's task
 * reference and its own references. A cancelled task skips onPostExecute and keeps them, which
 * onResume checks.
 */
package com.valdania.b2c.ui.carousel;

import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.valdania.R;
import com.valdania.b2c.database.ContentProviderDb;

import java.util.ArrayList;

public class CarouselLoadingTask extends AsyncTask<Void, Void, ArrayList<Long>> {

	private CarouselAdapter mAdapter;
	private CarouselActivity mActivity;
	private long mVenueId;

	public CarouselLoadingTask(CarouselAdapter adapter, long venueId) {
		mAdapter = adapter;
		mVenueId = venueId;
		mActivity = adapter.getActivity();
	}

	@Override
	protected ArrayList<Long> doInBackground(Void... params) {
		ArrayList<Long> tmpIds = new ArrayList<Long>();

		Cursor c = mActivity.getContentResolver().query(ContentProviderDb.CONTENT_URI_CAROUSEL,
				new String[] { BaseColumns._ID, "venue_id" }, null, null,
				"venue_id");
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					// Column 1 is venue_id; an empty or null cursor yields an empty list.
					tmpIds.add(c.getLong(1));
					c.moveToNext();
				}
			}
			c.close();
		}
		return tmpIds;
	}

	@Override
	protected void onPostExecute(ArrayList<Long> result) {
		super.onPostExecute(result);
		if (result != null) {
			mAdapter.setIds(result);
			mAdapter.notifyDataSetChanged();
			int pos = mAdapter.getPositionById(mVenueId);
			ViewPager pager = mActivity.getViewPager();
			pager.setAdapter(mAdapter);
			pager.setCurrentItem(pos);
			mActivity.findViewById(R.id.progress).setVisibility(View.GONE);
			ViewCompat.animate(pager).alpha(1f).setDuration(CarouselActivity.ANIM_DUR).start();
			pager.setVisibility(View.VISIBLE);
		}
		mActivity.setQueryTask(null);
		mActivity = null;
		mAdapter = null;
	}
}
