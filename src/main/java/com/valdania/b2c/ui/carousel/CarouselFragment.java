/*
 * One carousel page for the venue id in its "venue_id" argument, with a screenshot image, the
 * venue name and a remove button. reloadImage reads the image, name and tab index from the
 * carousel content provider on a background thread, then fills the views; the activity also calls
 * it when carousel data changes. Tapping the image opens the main screen, or the venue screen on
 * the stored tab. The remove button fades the page, deletes the venue's stored data in the
 * background and asks the host, through VenueSelectedCallbacks, to drop the page.
 */
package com.valdania.b2c.ui.carousel;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdania.R;
import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.database.ContentProviderDb;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.ui.main.MainActivity;
import com.valdania.b2c.ui.venue.VenueActivity;
import com.valdania.b2c.utils.ActivitiesStack;
import com.valdania.b2c.utils.AndroidUtils;
import com.valdania.b2c.utils.RuntimeUtils;

public class CarouselFragment extends Fragment {

	/**
	 * Tab to open in the venue screen. It stays 0 until reloadImage's query sets it from the
	 * "tab_idx" column, and it is written on the background thread.
	 */
	private int tabIdx = 0;

	private int mImageWidth, mImageHeight;

	/**
	 * Must be implemented by the host activity; onAttach throws a ClassCastException naming the
	 * activity when it is not.
	 */
	public interface VenueSelectedCallbacks {
		public void onVenueSelected(Long venueId);
	}

	private VenueSelectedCallbacks mCallbacks;

	private ImageView iv;
	private View rootView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mCallbacks = (VenueSelectedCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement CarouselFragment.VenueSelectedCallbacks");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final Long venueId = getArguments().getLong("venue_id");

		rootView = inflater.inflate(R.layout.fragment_carousel, container,
				false);
		// Size of the white placeholder drawn when no usable image exists: the full screen width,
		// and the screen height minus the status bar.
		mImageWidth = AndroidUtils.getScreenWidth();
		mImageHeight = AndroidUtils.getScreenHeight()
				- AndroidUtils.getStatusBarHeight();

		boolean isCheckedInRegular = false;
		VenuesCache cache = VenuesCache.getInstance();
		// The remove button is hidden for the main entry and for the venue the user is checked
		// into with a regular check-in. That venue's name is also shown in green.
		if (cache.isCheckedIn()
				&& cache.getSession().getVenueId().equals(venueId)
				&& cache.isRegularCheckin()) {
			isCheckedInRegular = true;
		}

		if ((venueId.equals(MainActivity.ID) || isCheckedInRegular)) {
			rootView.findViewById(R.id.remove_btn).setVisibility(View.INVISIBLE);
			rootView.findViewById(R.id.icon).setVisibility(View.VISIBLE);
			if (venueId.equals(MainActivity.ID))
				((ImageView) rootView.findViewById(R.id.icon))
						.setImageResource(R.drawable.ic_main_white);
		}

		if (!venueId.equals(MainActivity.ID)) {
			rootView.findViewById(R.id.carousel_name).setVisibility(
					View.VISIBLE);
		}

		if (isCheckedInRegular) {
			int green = getResources().getColor(R.color.light_green);
			((TextView) rootView.findViewById(R.id.carousel_name))
					.setTextColor(green);
		}

		rootView.findViewById(R.id.remove_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Fades over ANIM_DUR (300 ms); the cleanup starts only when the fade
						// ends.
						ViewCompat
								.animate(rootView)
								.setDuration(CarouselActivity.ANIM_DUR)
								.alpha(0.0f)
								.setListener(
										new ViewPropertyAnimatorListener() {

											@Override
											public void onAnimationStart(
													View arg0) {
											}

											@Override
											public void onAnimationEnd(View view) {
												AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
													@Override
													protected Void doInBackground(
															Void... params) {
														// All cleanup steps share one try, so an exception
														// in any step skips the ones after it and is only
														// printed.
														try {
															ValdaniaApplication
																	.getInstance()
																	.getContentResolver()
																	.delete(ContentProviderDb.CONTENT_URI_CAROUSEL,
																			"venue_id="
																					+ String.valueOf(venueId),
																			null);

															// The venue's open activity is taken out of the
															// stack here and finished at the end.
															Activity activity = ActivitiesStack
																	.getInstance()
																	.getActivities()
																	.remove(venueId);

															VenuesCache.getInstance()
																	.getCachedValues()
																	.remove(venueId);
															VenuesCache.getInstance()
																	.persistCache();

															ValdaniaApplication
																	.getWritableDatabase(
																			getActivity())
																	.delete("sessions",
																			"venue_id="
																					+ String.valueOf(venueId),
																			null);

															activity.finish();
														} catch (Exception e) {
															e.printStackTrace();
														}
														return null;
													}
												};
												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
													task.executeOnExecutor(
															AsyncTask.THREAD_POOL_EXECUTOR,
															new Void[0]);
												} else {
													task.execute(new Void[0]);
												}

												// Called on the main thread as soon as the task is
												// started, without waiting for the deletions, so the
												// page leaves the pager at once.
												mCallbacks
														.onVenueSelected(venueId);
											}

											@Override
											public void onAnimationCancel(
													View arg0) {
											}
										}).start();
					}
				});

		iv = (ImageView) rootView.findViewById(R.id.venue_screen);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dims the tapped image to 0.6 as press feedback.
				ViewCompat.setAlpha(iv, .6f);

				if (venueId.equals(MainActivity.ID)) {
					Intent intent = new Intent(getActivity(),
							MainActivity.class);
					// CLEAR_TOP brings back an existing main screen and closes the activities
					// above it.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(),
							VenueActivity.class);
					intent.putExtra("tab_idx", tabIdx);
					intent.putExtra("venueId", venueId);
					startActivity(intent);
				}
				getActivity().overridePendingTransition(R.anim.zoom_in, 0);
			}
		});

		reloadImage();

		return rootView;
	}

	public void reloadImage() {
		AsyncTask<Void, Void, Object[]> task = new AsyncTask<Void, Void, Object[]>() {
			@Override
			protected Object[] doInBackground(Void... params) {
				Cursor c = ValdaniaApplication
						.getInstance()
						.getContentResolver()
						.query(ContentProviderDb.CONTENT_URI_CAROUSEL,
								new String[] { "_id", "image", "tab_idx",
										"name" },
								"venue_id="
										+ String.valueOf(getArguments()
												.getLong("venue_id")), null,
								null);
				// Slot 0 holds the decoded bitmap or null, and slot 1 holds the name or null; a
				// missing row leaves both null.
				Object[] result = new Object[2];
				if (c != null) {
					try {
						if (c.getCount() > 0) {
							c.moveToFirst();
							tabIdx = c.getInt(2);
							byte[] bmp = c.getBlob(1);
							// A blob that can't be decoded gives a null bitmap, which
							// onPostExecute treats like a missing one.
							if (bmp != null) {
								// When memory is low, a collection is requested before the decoded
								// bitmap is allocated.
								if (!RuntimeUtils.hasEnoughMemory()) {
									System.gc();
								}
								result[0] = BitmapFactory.decodeByteArray(bmp,
										0, bmp.length);
							}
							result[1] = c.getString(3);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						c.close();
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(Object[] result) {
				super.onPostExecute(result);
				try {
					if (result[0] != null) {
						Bitmap bmp = (Bitmap) result[0];
						// Only an image larger than 1×1 is shown. A null or 1-pixel-wide or
						// 1-pixel-high image gets a white ARGB_8888 bitmap of the stored size at 4
						// bytes per pixel; for example, 1080 × 1776 takes 7,672,320 bytes.
						if (bmp.getHeight() > 1 && bmp.getWidth() > 1) {
							iv.setImageBitmap(bmp);
						} else {
							Bitmap.Config conf = Bitmap.Config.ARGB_8888;
							bmp = Bitmap.createBitmap(mImageWidth, mImageHeight,
									conf);
							Canvas canvas = new Canvas(bmp);
							canvas.drawColor(Color.WHITE);
							iv.setImageBitmap(bmp);
						}
					} else {
						Bitmap.Config conf = Bitmap.Config.ARGB_8888;
						Bitmap bmp = Bitmap.createBitmap(mImageWidth, mImageHeight,
								conf);
						Canvas canvas = new Canvas(bmp);
						canvas.drawColor(Color.WHITE);
						iv.setImageBitmap(bmp);
					}

					TextView name = (TextView) rootView
							.findViewById(R.id.carousel_name);
					// The name is set even when null, which clears the text.
					name.setText((CharSequence) result[1]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			task.execute(new Void[0]);
		}
	}

}
