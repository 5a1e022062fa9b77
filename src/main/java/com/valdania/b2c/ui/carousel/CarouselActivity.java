/*
 * Shows the stored carousel venues as a pager of scaled, overlapping pages, opening on the venue
 * named in the intent. Building a CarouselAdapter with an id starts a CarouselLoadingTask. That
 * task is kept in mQueryTask; it fills the ids and attaches the adapter to the pager, and onPause
 * cancels it. Removing a page goes through onVenueSelected, which rebuilds the adapter from the
 * shortened list.
 */
package com.valdania.b2c.ui.carousel;

import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.valdania.R;
import com.valdania.b2c.database.ContentProviderDb;
import com.valdania.b2c.ui.ValdaniaActivity;

public class CarouselActivity extends ValdaniaActivity implements
		CarouselFragment.VenueSelectedCallbacks {

	public static final int MAX_OPENED_CNT = 7;

	private CarouselAdapter mCarouselAdapter;

	private CarouselLoadingTask mQueryTask;

	private ViewPager mViewPager;

	public static final float BIG_SCALE = 0.9f;
	public static final float SMALL_SCALE = 0.5f;
	public static final long ANIM_DUR = 300;
	private float minAlpha = .6f;
	private float maxAlpha = 1f;

	private Handler mHandler = new Handler();
	/**
	 * Runs on the main thread through mHandler and unregisters itself after the first change, so
	 * each resume gives at most one image reload, for the page of the launched venue.
	 */
	private ContentObserver mObserver = new ContentObserver(mHandler) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			int idx = mCarouselAdapter.getPositionById(venueId);

			CarouselFragment fragment = (CarouselFragment) getSupportFragmentManager()
					.findFragmentByTag(mCarouselAdapter.getFragmentTag(idx));
			if (fragment != null) {
				fragment.reloadImage();
			}

			getContentResolver().unregisterContentObserver(mObserver);
		};
	};

	private long venueId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_carousel);

		// A missing extra gives 0, which opens the first page unless 0 is a stored id.
		venueId = getIntent().getLongExtra("venueId", 0);

		mCarouselAdapter = new CarouselAdapter(venueId, this);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setPageTransformer(true, new ViewPager.PageTransformer() {

			@Override
			public void transformPage(View page, float position) {
				if (position == 0) {
					ViewCompat.setAlpha(page, maxAlpha);
					ViewCompat.setScaleX(page, BIG_SCALE);
					ViewCompat.setScaleY(page, BIG_SCALE);
				} else {
					ViewCompat.setAlpha(page, minAlpha
							+ (1 - Math.abs(position)) * .4f);
					ViewCompat.setScaleX(page, SMALL_SCALE
							+ (1 - Math.abs(position)) * .4f);
					ViewCompat.setScaleY(page, SMALL_SCALE
							+ (1 - Math.abs(position)) * .4f);
				}
			}
		});

		int pagerWidth = getResources().getDisplayMetrics().widthPixels;
		// A 1080 px screen gives 1080 / -1.975 ≈ -546.8, cast to -546, so neighbouring pages
		// overlap into view.
		mViewPager.setPageMargin((int) (pagerWidth / -1.975));
	}

	@Override
	protected void onResume() {
		super.onResume();
		getContentResolver().registerContentObserver(
				ContentProviderDb.CONTENT_URI_CAROUSEL, true, mObserver);
		// A load that onPause cancelled before it set the ids is started again with a new adapter.
		if (mQueryTask != null && mQueryTask.isCancelled() && mCarouselAdapter.getIds().isEmpty()) {
			mCarouselAdapter = new CarouselAdapter(venueId, this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		getContentResolver().unregisterContentObserver(mObserver);
		if (mQueryTask != null) {
			mQueryTask.cancel(true);
		}
	}

	@Override
	public void onVenueSelected(Long venueId) {
		// Taken before removal. Removing the last page makes this equal the new size, so ids [3,
		// 5, 8] minus 8 lands on index 1; the new adapter shares the same list.
		int position = mCarouselAdapter.getPositionById(venueId);
		mCarouselAdapter.getIds().remove(venueId);
		mCarouselAdapter = new CarouselAdapter(mCarouselAdapter.getIds(), this);
		mViewPager.setAdapter(mCarouselAdapter);
		mViewPager.setCurrentItem(
				position == mCarouselAdapter.getIds().size() ? position - 1
						: position, true);
	}

	public ViewPager getViewPager() {
		return mViewPager;
	}

	public void setQueryTask(CarouselLoadingTask queryTask) {
		mQueryTask = queryTask;
	}

	public CarouselLoadingTask getQueryTask() {
		return mQueryTask;
	}

}
