/*
 * Supplies a three-page pager: nearest venues, search and recent venues, each with a title from
 * string resources. One instance of each fragment is kept. getItem creates it lazily, and
 * instantiateItem replaces the field with whatever FragmentPagerAdapter returns, so the fields
 * point to the fragments actually on screen. getFragment, getSearchFragment and notifyCheckout let
 * the host reach them. notifyCheckout is passed on to the nearest and search fragments.
 */
package com.valdania.b2c.ui.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.valdania.R;
import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.ui.ValdaniaFragment;

public class TitlesPagerAdapter extends FragmentPagerAdapter {
	private NearestVenuesFragment mNearestFragment;
	private SearchFragment mSearchFragment;
	private RecentVenuesFragment mRecentVenuesFragment;

	public TitlesPagerAdapter(FragmentManager supportFragmentManager) {
		super(supportFragmentManager);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Positions must match getItem and getCount (0 to 2); any other position gets an empty
		// title.
		switch (position) {
			case 0:
				return ValdaniaApplication.getInstance().getString(R.string.title_tab_check_in);
			case 1:
				return ValdaniaApplication.getInstance().getString(R.string.title_tab_search);
			case 2:
				return ValdaniaApplication.getInstance().getString(R.string.title_tab_recent);
		}
		return "";
	}

	@Override
	public Fragment getItem(int position) {
		Fragment f = null;
		switch (position) {
			case 0:
				if (mNearestFragment == null)
					mNearestFragment = new NearestVenuesFragment();
				f = mNearestFragment;
				break;
			case 1:
				if (mSearchFragment == null)
					mSearchFragment = new SearchFragment();
				f = mSearchFragment;
				break;
			case 2:
				if (mRecentVenuesFragment == null)
					mRecentVenuesFragment = new RecentVenuesFragment();
				f = mRecentVenuesFragment;
				break;
		}
		return f;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// After a re-creation the pager takes the fragments the fragment manager restored, without
		// calling getItem, so those are the ones kept.
		Object f = super.instantiateItem(container, position);
		switch (position) {
			case 0:
				mNearestFragment = (NearestVenuesFragment) f;
				break;
			case 1:
				mSearchFragment = (SearchFragment) f;
				break;
			case 2:
				mRecentVenuesFragment = (RecentVenuesFragment) f;
				break;
		}
		return f;
	}

	@Override
	public int getCount() {
		return 3;
	}

	/**
	 * Creates the nearest fragment if the pager has not yet done so; such an instance is not
	 * attached until getItem returns it for page 0.
	 */
	public ValdaniaFragment getFragment() {
		if (mNearestFragment == null)
			mNearestFragment = new NearestVenuesFragment();
		return mNearestFragment;
	}

	/**
	 * Null until page 1 has been created or restored.
	 */
	public SearchFragment getSearchFragment() {
		return mSearchFragment;
	}

	public void notifyCheckout() {
		if (mNearestFragment != null)
			mNearestFragment.notifyCheckout();
		if (mSearchFragment != null)
			mSearchFragment.notifyCheckout();
		// A fragment created here is used by getItem for page 0, unless instantiateItem replaces
		// it with one the fragment manager restored.
		if (mNearestFragment == null) {
			mNearestFragment = new NearestVenuesFragment();
		}
	}
}
