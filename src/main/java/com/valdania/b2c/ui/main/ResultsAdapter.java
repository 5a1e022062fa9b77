/*
 * Turns two venue lists, partnership venues and all others, into one flat row list with three row
 * kinds: venue, title text and blank divider. swapData removes from the regular list any venue
 * whose id is in the partnership list, then mergeVenues builds the rows. sortVenues orders the
 * regular venues by distance and rebuilds the rows the same way. getView draws each row, colours
 * the row of the venue held by an active regular check-in, loads thumbnails through the shared
 * image cache or a GetImageTask, and shows the distance from mCurrentLocation.
 */
package com.valdania.b2c.ui.main;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valdania.R;
import com.valdania.b2c.api.GetImageTask;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.utils.AndroidUtils;
import com.valdania.b2c.utils.BitmapLruCache;
import com.valdania.b2c.utils.IntentHelper;
import com.valdania.to.operator.v01.VenueBaseTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class ResultsAdapter extends BaseAdapter {
	/**
	 * View type codes from getItemViewType; they must stay within 0 to getViewTypeCount() - 1 so
	 * the ListView recycles views of the matching kind.
	 */
	private static final int VENUE = 0;
	private static final int HEADER = 1;
	private static final int DIVIDER = 2;

	private final Context mContext;
	private Drawable mDrawable;

	private ArrayList<VenueBaseTO> mVenues = new ArrayList<>();
	private ArrayList<VenueBaseTO> mPartnershipVenues = new ArrayList<>();

	/**
	 * Rows as drawn, rebuilt from mPartnershipVenues and mVenues by mergeVenues or sortVenues.
	 */
	private ArrayList<Item> mItems = new ArrayList<>();
	private boolean mShowHeader = false;
	private Location mCurrentLocation;

	public ResultsAdapter(Context context, boolean showHeader) {
		mContext = context;
		mShowHeader = showHeader;
		mDrawable = context.getResources().getDrawable(R.drawable.ic_no_image);
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Title and divider rows have no venue and report id 0.
		return mItems.get(position).venueBaseTO != null ? mItems.get(position).venueBaseTO.getId() : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	public Location getCurrentLocation() {
		return mCurrentLocation;
	}

	public void setCurrentLocation(Location currentLocation) {
		mCurrentLocation = currentLocation;
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		// A row with a venue is VENUE; otherwise non-empty text makes HEADER and null or "" makes
		// DIVIDER, so new Item("") is how a divider is added.
		return mItems.get(position).venueBaseTO == null ? (mItems.get(position).text != null && !mItems.get(position).text.contentEquals("") ? HEADER : DIVIDER) : VENUE;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		ViewHolder holder;
		int type = getItemViewType(position);

		if (v == null) {
			if (type == DIVIDER) {
				// A divider is built in code as a white frame padded by search_divider_height
				// around a 1dp-high view; it gets no ViewHolder tag and holds no data to bind.
				final FrameLayout layout = new FrameLayout(mContext);
				layout.setBackgroundColor(Color.WHITE);
				final View line = new View(mContext);
				int padding = mContext.getResources().getDimensionPixelSize(R.dimen.search_divider_height);
				layout.setPadding(padding, padding, padding, padding);
				layout.addView(line, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, AndroidUtils.dpToPx(1)));
				v = layout;
			} else {
				// Title rows are later cast straight to TextView, so the root of result_header
				// must be a TextView.
				v = View.inflate(mContext, type == HEADER ? R.layout.result_header : R.layout.result, null);
				v.setTag(new ViewHolder(v));
				if (type == HEADER) {
					v.setOnClickListener(null);
					v.setOnTouchListener(null);
				}
			}

		}

		// Type is checked again here; a DIVIDER row needs no binding and is returned as built.
		if (getItemViewType(position) == HEADER) {
			((TextView) v).setText(mItems.get(position).text);
		} else if (getItemViewType(position) == VENUE) {
			holder = (ViewHolder) v.getTag();
			final VenueBaseTO venue = mItems.get(position).venueBaseTO;

			VenuesCache venuesCache = VenuesCache.getInstance();
			// Highlighting needs an active check-in that is a regular one and whose session venue
			// id equals this venue's id.
			boolean isCheckedIn = venuesCache.isCheckedIn() && venuesCache.isRegularCheckin() &&
					venuesCache.getSession().getVenueId().equals(venue.getId());

			v.setBackgroundResource(isCheckedIn ? R.drawable.green_btn : R.drawable.white_stroke_clickable);

			if (venue.getImageSmallId() != null && venue.getImageSmallId() > 0) {
				// imageId starts at -1, so the first bind of a recycled holder always loads;
				// binding the same image id again leaves the image alone.
				if (holder.imageId != venue.getImageSmallId()) {
					holder.imageId = venue.getImageSmallId();

					try {
						// Cancels any GetImageTask left in the view's tag so the recycled row
						// stops loading the previous venue's image; a tag of another type is
						// caught and printed.
						GetImageTask task = (GetImageTask) holder.imageView.getTag();
						if (task != null) {
							task.cancel(true);
							holder.imageView.setTag(null);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// The placeholder shows until the cache hit or the started task sets the real
					// image.
					holder.imageView.setImageDrawable(mDrawable);
					BitmapLruCache mImageCache = venuesCache.getImageCache();
					final BitmapLruCache.CachedImage image = mImageCache.getBitmap(GetImageTask.getStringKey(venue.getImageSmallId()));
					if (image == null) {
						GetImageTask task = new GetImageTask(venue.getImageSmallId(), holder.imageView,
								mContext.getResources().getDimensionPixelSize(R.dimen.venue_result_size), mDrawable);
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						// A cache entry with a null bitmap keeps the placeholder instead of
						// starting a new download.
						if (image.bitmap != null) {
							holder.imageView.setImageBitmap(image.bitmap);
						} else {
							holder.imageView.setImageDrawable(mDrawable);
						}
					}
				}
			} else {
				try {
					GetImageTask task = (GetImageTask) holder.imageView.getTag();
					if (task != null) {
						task.cancel(true);
						holder.imageView.setTag(null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The placeholder is only set when the row last showed an image or was never bound
				// (-1); after that imageId 0 skips it on later no-image binds.
				if (holder.imageId != 0)
					holder.imageView.setImageDrawable(mDrawable);
				holder.imageId = 0;
			}
			holder.id = venue.getId();

			holder.distanceTV.setTextColor(isCheckedIn ? Color.WHITE : Color.BLACK);
			// Distance needs the current location and both coordinates; INVISIBLE keeps the text's
			// space so the row layout does not shift.
			if (mCurrentLocation != null && venue.getLatitude() != null && venue.getLongitude() != null) {
				holder.distanceTV.setVisibility(View.VISIBLE);
				Location l = new Location("dummy");
				l.setLatitude(venue.getLatitude());
				l.setLongitude(venue.getLongitude());
				float distance = mCurrentLocation.distanceTo(l);
				// Rounding happens before the 999 check, so 999.6 m becomes 1000 and prints as
				// "1.0 km".
				distance = Math.round(distance);
				if (distance > 999) {
					// Math.round gives an int, so /100 truncates: 1234 m gives 12, then /10F gives
					// "1.2 km"; 850 m takes the else branch and prints "850 m".
					holder.distanceTV.setText(String.valueOf(Math.round(distance) / 100 / 10F) + " km");
				} else {
					holder.distanceTV.setText(String.valueOf((int) distance) + " m");
				}
			} else {
				holder.distanceTV.setVisibility(View.INVISIBLE);
			}

			if (venue.getRating() != null) {
				holder.ratingBar.setVisibility(View.VISIBLE);
				// The stored rating is halved for the bar, so 7 shows as 3.5 stars.
				holder.ratingBar.setRating(venue.getRating().floatValue() / 2);
			} else
				holder.ratingBar.setVisibility(View.INVISIBLE);

			if (venue.getShortText() != null && !venue.getShortText().contentEquals("")) {
				holder.venueDescription.setVisibility(View.VISIBLE);
				holder.venueDescription.setText(venue.getShortText());
				holder.venueDescription.setTextColor(isCheckedIn ? Color.WHITE : Color.BLACK);
			} else {
				holder.venueDescription.setVisibility(View.GONE);
			}
			holder.venueName.setTextColor(isCheckedIn ? Color.WHITE : Color.BLACK);
			holder.venueName.setText(venue.getName());
			holder.addressTv.setText(venue.getAddress());
			holder.addressTv.setTextColor(isCheckedIn ? Color.WHITE : Color.BLACK);
			// A new listener is set on every bind so a recycled row opens the venue it shows now,
			// not the one it showed before.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IntentHelper.openVenue(mContext, venue);
				}
			});
		}
		return v;
	}

	/**
	 * Venues in the regular list whose id appears in the partnership list are dropped; for
	 * partnership ids {5} and regular ids [3, 5, 8], mVenues becomes [3, 8]. Duplicates within the
	 * regular list are kept.
	 */
	public void swapData(ArrayList<VenueBaseTO> venuesPartnership, ArrayList<VenueBaseTO> venues) {
		HashSet<Long> partnershipVenuesIds = new HashSet<>();
		for (VenueBaseTO v : venuesPartnership) {
			partnershipVenuesIds.add(v.getId());
		}
		// The partnership list is kept by reference, while the regular list is copied into
		// mVenues.
		mPartnershipVenues = venuesPartnership;
		mVenues.clear();
		for (VenueBaseTO v : venues) {
			if (!partnershipVenuesIds.contains(v.getId()))
				mVenues.add(v);
		}

		mergeVenues();
		notifyDataSetChanged();
	}

	/**
	 * Row layout: an optional title, the partnership venues, then a divider if both lists are
	 * non-empty (or a title if only regular venues exist and mShowHeader is set), then the regular
	 * venues. With mShowHeader set, 2 partnership and 3 regular venues give 7 rows.
	 */
	public void mergeVenues() {
		mItems.clear();
		if (mPartnershipVenues.size() > 0) {
			if (mShowHeader)
				mItems.add(new Item(mContext.getString(R.string.search_results)));
			for (VenueBaseTO v : mPartnershipVenues) {
				mItems.add(new Item(v));
			}
		}
		if (mVenues.size() > 0) {
			if (mPartnershipVenues.size() > 0) {
				mItems.add(new Item(""));
			} else if (mShowHeader) {
				mItems.add(new Item(mContext.getString(R.string.search_results)));
			}

			for (VenueBaseTO v : mVenues) {
				mItems.add(new Item(v));
			}
		}
	}

	public void sortVenues() {
		if (mCurrentLocation != null) {
			// Collections.sort is stable, so venues at equal distance, and all venues without
			// coordinates, keep the order they arrived in.
			Collections.sort(mVenues, new ByDistanceVenueComparator(mCurrentLocation));
		}
		// Only the regular venues are sorted; partnership venues keep the order they came in, and
		// the rows are rebuilt exactly as in mergeVenues.
		mItems.clear();
		if (mPartnershipVenues.size() > 0) {
			if (mShowHeader)
				mItems.add(new Item(mContext.getString(R.string.search_results)));
			for (VenueBaseTO v : mPartnershipVenues) {
				mItems.add(new Item(v));
			}
		}
		if (mVenues.size() > 0) {
			if (mPartnershipVenues.size() > 0) {
				mItems.add(new Item(""));
			} else if (mShowHeader) {
				mItems.add(new Item(mContext.getString(R.string.search_results)));
			}
			for (VenueBaseTO v : mVenues) {
				mItems.add(new Item(v));
			}
		}
	}

	/**
	 * One list row; the constructors set either the venue or the text, never both.
	 */
	private class Item {
		VenueBaseTO venueBaseTO;
		String text;

		private Item(String text) {
			this.text = text;
		}

		private Item(VenueBaseTO venueBaseTO) {
			this.venueBaseTO = venueBaseTO;
		}
	}

	private class ByDistanceVenueComparator implements Comparator<VenueBaseTO> {

		private Location location;

		public ByDistanceVenueComparator(Location location) {
			this.location = location;
		}

		/**
		 * Venues without a latitude or longitude, which have no distance, come last.
		 */
		@Override
		public int compare(VenueBaseTO lhs, VenueBaseTO rhs) {
			boolean lhsLocated = lhs.getLatitude() != null && lhs.getLongitude() != null;
			boolean rhsLocated = rhs.getLatitude() != null && rhs.getLongitude() != null;
			if (!lhsLocated || !rhsLocated)
				return lhsLocated == rhsLocated ? 0 : (lhsLocated ? -1 : 1);
			// distanceTo gives metres along the earth's surface; new Location objects are made for
			// every comparison, so sorting n venues builds about 2·n·log n of them.
			Location lhsL = new Location("dummy");
			Location rhsL = new Location("dummy");

			lhsL.setLongitude(lhs.getLongitude());
			lhsL.setLatitude(lhs.getLatitude());

			rhsL.setLongitude(rhs.getLongitude());
			rhsL.setLatitude(rhs.getLatitude());

			return Float.compare(lhsL.distanceTo(location), rhsL.distanceTo(location));
		}
	}

	class ViewHolder {
		/**
		 * imageId is -1 until the first bind, 0 when the bound venue has no image, and otherwise
		 * the small image id now shown.
		 */
		public long id, imageId = -1;
		public TextView distanceTV;
		public TextView venueDescription;
		public TextView addressTv;
		public RatingBar ratingBar;
		public TextView venueName;
		public ImageView imageView;

		public ViewHolder(View view) {
			this.imageView = (ImageView) view.findViewById(R.id.result_image);
			this.distanceTV = (TextView) view.findViewById(R.id.result_venue_distance);
			this.ratingBar = (RatingBar) view.findViewById(R.id.rating_bar);
			this.venueDescription = (TextView) view.findViewById(R.id.result_venue_desc);
			this.venueName = (TextView) view.findViewById(R.id.result_venue_name);
			this.addressTv = (TextView) view.findViewById(R.id.result_venue_address);
		}
	}
}
