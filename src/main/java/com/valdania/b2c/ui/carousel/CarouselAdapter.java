/*
 * Feeds the carousel pager one CarouselFragment per stored venue id, passing each its id in the
 * "venue_id" argument. The id constructor leaves the list empty and starts the loading task that
 * fills it. The list constructor takes ids already known and shows the pager at once.
 */
package com.valdania.b2c.ui.carousel;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.valdania.R;

import java.util.ArrayList;

public class CarouselAdapter extends FragmentPagerAdapter {

	private ArrayList<Long> mIds = new ArrayList<Long>();

	private CarouselActivity mActivity;

	public CarouselAdapter(Long venueId, CarouselActivity activity) {
		super(activity.getSupportFragmentManager());

		mActivity = activity;

		activity.setQueryTask(new CarouselLoadingTask(this, venueId));
		// The thread-pool executor keeps this load from queuing behind other AsyncTasks, such as
		// the pages' image loads, on the default serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			activity.getQueryTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			mActivity.getQueryTask().execute(new Void[0]);
		}

	}

	public CarouselAdapter(ArrayList<Long> ids, CarouselActivity activity) {
		super(activity.getSupportFragmentManager());
		mActivity = activity;
		mIds = ids;
		activity.findViewById(R.id.progress).setVisibility(View.GONE);
		mActivity.getViewPager().setVisibility(View.VISIBLE);
	}

	@Override
	public int getItemPosition(Object object) {
		int position;
		if (object instanceof CarouselFragment) {
			// Reports the index of the fragment's venue in the current list; an id no longer
			// present maps to 0 through getPositionById.
			Long venueId = ((Fragment) object).getArguments().getLong(
					"venue_id");
			position = getPositionById(venueId);
		} else {
			position = super.getItemPosition(object);
		}
		return position;
	}

	@Override
	public int getCount() {
		return mIds.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		mActivity
				.getSupportFragmentManager()
				.beginTransaction()
				.remove(mActivity.getSupportFragmentManager()
						.findFragmentByTag(getFragmentTag(position))).commit();
		super.destroyItem(container, position, object);
	}

	public String getFragmentTag(int position) {
		// Uses the tag format the support FragmentPagerAdapter gives its fragments, so the
		// activity's observer can find a page's fragment by position.
		return "android:switcher:" + mActivity.getViewPager().getId() + ":"
				+ position;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = new CarouselFragment();
		Bundle args = new Bundle();
		args.putLong("venue_id", mIds.get(position));
		fragment.setArguments(args);
		return fragment;
	}

	public int getPositionById(Long venueId) {
		// indexOf gives -1 for a missing id, which becomes the first page: ids [4, 9] and id 7
		// give 0.
		int pos = mIds.indexOf(venueId);
		if (pos < 0)
			pos = 0;
		return pos;
	}

	public ArrayList<Long> getIds() {
		return mIds;
	}

	public CarouselActivity getActivity() {
		return mActivity;
	}

	public void setIds(ArrayList<Long> ids) {
		mIds = ids;
	}

}
