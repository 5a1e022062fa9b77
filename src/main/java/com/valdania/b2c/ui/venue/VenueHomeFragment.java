/*
 * Shows one venue's home page and keeps its button area in step with the user's check-in state.
 * The page holds the name, texts, rating, header image, address, contact details, opening hours
 * and loyalty info. The venue id comes from the hosting activity's intent. updateVenue either
 * takes the venue from VenuesCache or sends a MSG_GET_VENUE_DETAIL request whose answer arrives in
 * onPostExecute. Both paths run setView, then setButtons, notify the activity through
 * VenueCallbacks and write the venue name into the carousel content provider row. mFragmentView,
 * mVenueId and mVenue are shared by every method, so onViewCreated must run before any of them.
 */
package com.valdania.b2c.ui.venue;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valdania.R;
import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.api.ErrorCodes;
import com.valdania.b2c.api.GetImageTask;
import com.valdania.b2c.api.ValdaniaMsgHandler;
import com.valdania.b2c.database.ContentProviderDb;
import com.valdania.b2c.database.MessagesDAO;
import com.valdania.b2c.model.VenueWrapper;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.ui.ValdaniaActivity;
import com.valdania.b2c.ui.dialog.ThemedDialogFragment;
import com.valdania.b2c.ui.widget.ExpandableTextView;
import com.valdania.b2c.utils.AndroidUtils;
import com.valdania.b2c.utils.CheckInHelper;
import com.valdania.b2c.utils.FirebaseConstants;
import com.valdania.to.client.v01.ClientSessionTO;
import com.valdania.to.operator.v01.SpotTO;
import com.valdania.to.operator.v01.VenueAllowedCheckInTypeTO;
import com.valdania.to.operator.v01.VenueBaseTO;
import com.valdania.to.operator.v01.VenueTO;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

public class VenueHomeFragment extends VenueFragment {

	/**
	 * Venue currently rendered; null until the cache lookup or the detail request succeeds, and
	 * setButtons does no rebuilding while it is null.
	 */
	private VenueTO mVenue;

	/**
	 * Implemented by the hosting activity, which onAttach casts to this type; it is told each time
	 * venue details have been applied to the view.
	 */
	public interface VenueCallbacks {
		public void venueDetailsLoaded(VenueTO details);
	}

	/**
	 * No-op default so that a venueDetailsLoaded call made before onAttach replaces it does
	 * nothing instead of failing on null.
	 */
	private VenueCallbacks mCallbacks = new VenueCallbacks() {

		@Override
		public void venueDetailsLoaded(VenueTO details) {
		}
	};

	@Override
	public void onVenueDetailsLoaded(VenueTO details) {
		// Every later step reads mFragmentView, so nothing is done while the fragment is detached
		// or its view has not been created yet.
		if (!isAdded() || isDetached() || mFragmentView == null)
			return;

		VenuesCache cache = VenuesCache.getInstance();
		setButtons(mFragmentView, cache.isThisVenueCheckedIn(mVenueId));

		FirebaseAnalytics analytics = ValdaniaApplication.getInstance().getFirebaseAnalytics();
		Bundle params = new Bundle();
		// The view event is logged only once venue details exist here, with an empty parameter
		// bundle.
		if (mVenue != null) {
			analytics.logEvent(FirebaseConstants.EVENT_VENUE_HOME_VIEW, params);
		}

		View view = mFragmentView.findViewById(R.id.venue_home_actions);
		// The actions block exists only in the checked-in layout, so the lookup is null when the
		// not-checked layout is showing.
		if (view != null) {
			// Call waiter and pay the bill are enabled only while the checked-in venue's actions
			// are active; the same flag also enables the block itself.
			view.findViewById(R.id.btn_call_waiter).setEnabled(cache.isCheckedVenueActiveActions());
			view.findViewById(R.id.btn_pay_the_bill).setEnabled(cache.isCheckedVenueActiveActions());
			view.setEnabled(cache.isCheckedVenueActiveActions());
		}

		// True only when the user is checked in at this very venue but its actions are inactive;
		// the last-seen line is then swapped for the warning, and INVISIBLE keeps both taking up
		// space so the layout does not jump.
		boolean showWarning = cache.isCheckedIn() && cache.getSession().getVenueId().equals(mVenueId) && !cache.isCheckedVenueActiveActions();
		mFragmentView.findViewById(R.id.tv_last_seen).setVisibility(showWarning ? View.INVISIBLE : View.VISIBLE);
		mFragmentView.findViewById(R.id.warning_actions_disabled).setVisibility(showWarning ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onMenuLoaded() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The field is set in onViewCreated.
		return inflater.inflate(R.layout.fragment_venue_home, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, with its fields, across activity recreation.
		setRetainInstance(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setRetainInstance(true);
		this.mFragmentView = view;
		// The launching intent must carry a "venueId" long extra; every cache lookup, request and
		// carousel update below is keyed by it.
		this.mVenueId = getActivity().getIntent().getExtras().getLong("venueId");
		// Render from the cache when possible; a network request is sent only when the cache rule
		// in updateVenue fails.
		updateVenue(false);
	}

	/**
	 * Update Venue object that is used to inflate view.<br>
	 * Use caches to set Venue. If not possible - make an API call.
	 */
	public void updateVenue(boolean force) {
		VenuesCache cache = VenuesCache.getInstance();
		// Full venue details and the cache wrapper are looked up separately; the wrapper carries
		// the outdated flag and the base venue used by the check-in button.
		this.mVenue = cache.getVenueById(mVenueId);
		VenueWrapper cacheVenue = cache.getCachedValues().get(mVenueId);
		boolean checkedInVenue = cache.isCheckedIn() && cache.getSession().getVenueId().equals(mVenueId);
		// Cache path only when details exist, the wrapper is absent or not outdated, no AOA
		// refresh is due for the venue the user is checked in at, and no refresh is forced. For
		// example force=true, or an outdated wrapper, always sends the request.
		if (mVenue != null && (cacheVenue == null || !cacheVenue.isVenueOutdated()) && (!checkedInVenue || !cache.shouldRefreshAOA()) && !force) {
			ContentValues cv = new ContentValues();
			cv.put("name", mVenue.getName());
			// Writes the current venue name into the carousel row whose venue_id matches, so the
			// carousel shows the same name as this page.
			getActivity().getContentResolver().update(ContentProviderDb.CONTENT_URI_CAROUSEL, cv, "venue_id=" + mVenueId, null);
			// setView fills the detail views first; setButtons then rebuilds the button area and
			// resizes the header image for the venue type.
			setView();
			setButtons(mFragmentView, VenuesCache.getInstance().isThisVenueCheckedIn(mVenueId));
			mCallbacks.venueDetailsLoaded(mVenue);
			View btnCheckIn = mFragmentView.findViewById(R.id.btn_checkin);
			// Check-in stays enabled only once details are shown; the request branch disables it
			// until onPostExecute rebuilds the buttons.
			if (btnCheckIn != null)
				btnCheckIn.setEnabled(true);
		} else {
			Bundle data = new Bundle();
			data.putInt("msgType", ValdaniaMsgHandler.MSG_GET_VENUE_DETAIL);
			data.putLong("venueId", mVenueId);
			// The answer is handled in onPostExecute under MSG_GET_VENUE_DETAIL, which renders the
			// page or shows the reload button.
			startTask(data, true);
			View btnCheckIn = mFragmentView.findViewById(R.id.btn_checkin);
			if (btnCheckIn != null)
				btnCheckIn.setEnabled(false);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement VenueCallbacks; any other activity makes this cast
		// throw ClassCastException.
		mCallbacks = (VenueCallbacks) activity;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the button area on every resume so it reflects the current check-in state from
		// VenuesCache.
		setButtons(mFragmentView, VenuesCache.getInstance().isThisVenueCheckedIn(mVenueId));
	}

	/**
	 * Empties the button container, then fills it by venue type. Non-fast-food venues get a tall
	 * header, the last-seen row and either the checked-in buttons or the not-checked layout.
	 * Fast-food venues get a short header, no last-seen row, and a link to the current venue only
	 * when a regular check-in exists at another venue.
	 */
	private void setButtons(View view, boolean isCheckedIn) {
		final FrameLayout buttonsContainer = (FrameLayout) view.findViewById(R.id.venue_home_btns);
		buttonsContainer.removeAllViews();
		VenuesCache cache = VenuesCache.getInstance();
		final TextView lastSeen = (TextView) view.findViewById(R.id.tv_last_seen);
		if (mVenue != null) {
			if (!cache.isVenueFastFoodType(mVenue)) {
				View imageView = mFragmentView.findViewById(R.id.head_image);
				// Height is set both as minimum and in the layout params so the header really
				// takes the large dimension instead of wrapping the image.
				int pixels = ValdaniaApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.venue_home_image);
				imageView.setMinimumHeight(pixels);
				ViewGroup.LayoutParams params = imageView.getLayoutParams();
				params.height = pixels;
				imageView.setLayoutParams(params);
				mFragmentView.findViewById(R.id.tv_last_seen_container).setVisibility(View.VISIBLE);
				if (isCheckedIn) {
					// The date pattern is a string resource, so each translation can choose its
					// own format.
					SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.date_format));
					ClientSessionTO session = cache.getSession();
					// Without a session there is nothing to show; the container stays empty and
					// the check-in button state at the end is left unchanged.
					if (session == null){
                        return;
                    }
					Date date = session.getCheckIn();
					if (date != null) {
						lastSeen.setVisibility(View.VISIBLE);
						SpotTO spot = session.getSpot();
						// Produces text of the form "<checked in> <date> | <spot group> <spot
						// name>".
						lastSeen.setText(getString(R.string.checked_in_time) + " " + sdf.format(date) + " | " + spot.getSpotGroup().getName() + " "
								+ spot.getName());
					}
					// Same warning rule as in onVenueDetailsLoaded: checked in here but actions
					// inactive.
					boolean showWarning = VenuesCache.getInstance().isCheckedIn() && VenuesCache.getInstance().getSession().getVenueId().equals(mVenueId) && mVenue != null
							&& !VenuesCache.getInstance().isCheckedVenueActiveActions();
					lastSeen.setVisibility(showWarning ? View.INVISIBLE : View.VISIBLE);
					mFragmentView.findViewById(R.id.warning_actions_disabled).setVisibility(showWarning ? View.VISIBLE : View.INVISIBLE);

					// Checked-in layout with menu, call waiter and pay the bill buttons.
					View buttons = View.inflate(getActivity(), R.layout.venue_home_checked, null);
					buttons.findViewById(R.id.btn_menu).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((VenueActivity) getActivity()).setPage(VenueActivity.MENU_TAB_IDX);
						}
					});
					// Enables the actions in the freshly inflated layout, since
					// onVenueDetailsLoaded only reaches the one already attached.
					View actionsView = buttons.findViewById(R.id.venue_home_actions);
					if (actionsView != null && mVenue != null) {
						actionsView.findViewById(R.id.btn_call_waiter).setEnabled(VenuesCache.getInstance().isCheckedVenueActiveActions());
						actionsView.findViewById(R.id.btn_pay_the_bill).setEnabled(VenuesCache.getInstance().isCheckedVenueActiveActions());
						actionsView.setEnabled(VenuesCache.getInstance().isCheckedVenueActiveActions());
					}
					// Both action buttons open CallWaiterActivity for this venue; onlyPayments
					// false means a waiter call, and pay the bill sets it true and adds a prompt
					// message.
					buttons.findViewById(R.id.btn_call_waiter).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), CallWaiterActivity.class);
							intent.putExtra("slideAnim", false);
							intent.putExtra("title", getString(R.string.call_waiter));
							intent.putExtra("onlyPayments", false);
							intent.putExtra("venueId", mVenueId);
							getActivity().startActivity(intent);
							getActivity().overridePendingTransition(R.anim.push_up_in, R.anim.zoom_out);
						}
					});
					buttons.findViewById(R.id.btn_pay_the_bill).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), CallWaiterActivity.class);
							intent.putExtra("onlyPayments", true);
							intent.putExtra("title", getString(R.string.pay_the_bill));
							intent.putExtra("slideAnim", false);
							intent.putExtra("message", getString(R.string.choose_payment_method));
							intent.putExtra("venueId", mVenueId);
							getActivity().startActivity(intent);
							getActivity().overridePendingTransition(R.anim.push_up_in, R.anim.zoom_out);
						}
					});
					// The checked-in layout replaces whatever the container held, which was
					// cleared at the top of this method.
					buttonsContainer.addView(buttons);
				} else {
					// Not checked in at this venue: check-in, call or menu buttons built by
					// inflateNotChecked.
					buttonsContainer.addView(inflateNotChecked());
				}
			} else {
				mFragmentView.findViewById(R.id.tv_last_seen_container).setVisibility(View.GONE);
				View imageView = mFragmentView.findViewById(R.id.head_image);
				// Fast-food venues use the small header height and hide the last-seen row shown
				// for other venues.
				int pixels = ValdaniaApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.header_image_small_height);
				imageView.setMinimumHeight(pixels);
				ViewGroup.LayoutParams params = imageView.getLayoutParams();
				params.height = pixels;
				imageView.setLayoutParams(params);
				// checked in at another venue with a regular check-in
				if (!cache.isThisVenueCheckedIn(mVenueId) && cache.isRegularCheckin()) {
					// Button text names the venue the user is checked in at; tapping it opens that
					// venue through mCheckedInVenueListener.
					View btnCheckedIn = View.inflate(getActivity(), R.layout.checked_out_button, null);
					btnCheckedIn.setOnClickListener(mCheckedInVenueListener);
					btnCheckedIn.setVisibility(View.VISIBLE);
					String venueName = String.format(getString(R.string.to_check_in_check_out), cache.getCheckedVenueName());
					TextView tv = (TextView) btnCheckedIn;
					tv.setText(venueName);

					// Wrap-content and centred, so the text button sits in the middle of the
					// container.
					FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					params1.gravity = Gravity.CENTER;
					buttonsContainer.addView(btnCheckedIn, params1);
				}
				// Adds 10dp, converted to pixels, below the rating bar in the compact fast-food
				// layout.
				mFragmentView.findViewById(R.id.rating_bar).setPadding(0, 0, 0, AndroidUtils.dpToPx(10));
			}

			View btnCheckIn = mFragmentView.findViewById(R.id.btn_checkin);
			if (btnCheckIn != null)
				btnCheckIn.setEnabled(mVenue != null);
		}
	}

	/**
	 * Opens VenueActivity for the venue of the current session, and only when that session is a
	 * regular check-in.
	 */
	private View.OnClickListener mCheckedInVenueListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (VenuesCache.getInstance().isRegularCheckin()) {
				Intent intent = new Intent(getActivity(), VenueActivity.class);
				intent.putExtra("venueId", VenuesCache.getInstance().getSession().getVenueId());
				startActivity(intent);
			}
		}
	};

	/**
	 * Builds the not-checked-in button layout. Check-in is enabled only when the venue allows at
	 * least one check-in type, and is hidden behind a warning while a regular check-in exists
	 * elsewhere. A call button is shown when a phone number exists, otherwise a menu button.
	 */
	public View inflateNotChecked() {
		View view = View.inflate(getActivity(), R.layout.venue_home_not_checked, null);
		View btnCheckIn = view.findViewById(R.id.btn_checkin);
		btnCheckIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses full details when loaded, otherwise falls back to the cached base venue,
				// which also carries the allowed check-in types.
				VenueBaseTO venue = mVenue;
				if (venue == null) {
					VenuesCache cache = VenuesCache.getInstance();
					VenueWrapper cacheVenue = cache.getCachedValues().get(mVenueId);
					venue = cacheVenue.getVenueBaseTO();
				}
				Collection<VenueAllowedCheckInTypeTO> checkInTypes = venue.getVenueAllowedCheckInTypes();
				// Check-in starts only when at least one type is allowed; the host activity must
				// be a ValdaniaActivity for CheckInHelper.
				if (checkInTypes != null && checkInTypes.size() >= 1) {
					CheckInHelper.checkIntoVenue((ValdaniaActivity) getActivity(), venue, checkInTypes);
				}
			}
		});
		VenuesCache cache = VenuesCache.getInstance();
		VenueWrapper cacheVenue = cache.getCachedValues().get(mVenueId);
		VenueBaseTO venue = cacheVenue.getVenueBaseTO();
		// Enablement is judged from the cached base venue; for example an empty type list gives
		// false, and the icon and text are greyed to match.
		boolean isEnabled = venue != null && venue.getVenueAllowedCheckInTypes() != null && venue.getVenueAllowedCheckInTypes().size() > 0;
		btnCheckIn.setEnabled(isEnabled);
		if (!isEnabled) {
			((ImageView) btnCheckIn.findViewById(R.id.check_in_btn_icon)).setColorFilter(getResources().getColor(R.color.text_light_gray));
			((TextView) btnCheckIn.findViewById(R.id.check_in_btn_text)).setTextColor(getResources().getColor(R.color.text_light_gray));
		}
		// This layout is built only when isThisVenueCheckedIn is false, so here the user holds a
		// regular check-in at another venue and must check out there first.
		if (cache.isCheckedIn() && cache.isRegularCheckin()) {
			btnCheckIn.setVisibility(View.INVISIBLE);
			String venueName = String.format(getString(R.string.to_check_in_check_out), cache.getCheckedVenueName());
			((TextView) view.findViewById(R.id.checkout_first_warning)).setText(venueName);
			view.findViewById(R.id.checkout_first_warning).setVisibility(View.VISIBLE);
		}
		Button btnCall = (Button) view.findViewById(R.id.btn_call);
		// A null or empty number counts as missing.
		if (mVenue != null && mVenue.getPhoneNumber() != null && !mVenue.getPhoneNumber().contentEquals("")) {
			btnCall.setText(getString(R.string.call) + " " + mVenue.getPhoneNumber());
			view.findViewById(R.id.btn_call).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// ACTION_DIAL only opens the dialer with the number filled in; a device
					// without a dialer raises ActivityNotFoundException, answered with a dialog.
					String phoneNumber = "tel:" + mVenue.getPhoneNumber();
					Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNumber));
					try {
						startActivity(callIntent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
						ThemedDialogFragment.createDialog(getActivity(), R.string.sorry, R.string.device_cant_call, null);
					}
				}
			});
		} else {
			// Without a phone number the menu button takes the call button's place and switches
			// the pager to the menu tab.
			btnCall.setVisibility(View.GONE);
			View btnMenu = view.findViewById(R.id.btn_menu);
			btnMenu.setVisibility(View.VISIBLE);
			btnMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((VenueActivity) getActivity()).setPage(VenueActivity.MENU_TAB_IDX);
				}
			});
		}
		return view;
	}

	/**
	 * Requires mVenue to be non-null. Fills every detail view and hides the containers of empty
	 * fields, so each call fully overwrites the previous render.
	 */
	private void setView() {
		((TextView) mFragmentView.findViewById(R.id.tv_venue_name)).setText(mVenue.getName());
		TextView shortText = (TextView) mFragmentView.findViewById(R.id.tv_venue_short_text);
		if (mVenue.getShortText() == null || mVenue.getShortText().isEmpty()) {
			shortText.setVisibility(View.GONE);
		} else {
			shortText.setVisibility(View.VISIBLE);
			shortText.setText(mVenue.getShortText());
		}
		// The rating is halved before display; for example a value of 7 shows as 3.5 stars.
		if (mVenue.getRating() != null) {
			mFragmentView.findViewById(R.id.rating_bar).setVisibility(View.VISIBLE);
			((RatingBar) mFragmentView.findViewById(R.id.rating_bar)).setRating(mVenue.getRating().floatValue() / 2);
		} else {
			mFragmentView.findViewById(R.id.rating_bar).setVisibility(View.INVISIBLE);
		}
		ImageView venueHeadImage = (ImageView) mFragmentView.findViewById(R.id.head_image);

		// The image is fetched by GetImageTask, which is sized to the large header dimension. From
		// Honeycomb on, execute() runs tasks one after another, so the thread pool executor lets
		// this load run alongside other tasks.
		if (mVenue.getImageLargeId() != null) {
			GetImageTask getImage = new GetImageTask(mVenue.getImageLargeId(), venueHeadImage, getResources().getDimensionPixelSize(R.dimen.venue_home_image),
					android.R.color.transparent);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				getImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				getImage.execute();
			}
		} else {
			// Without an image id the header is cleared to transparent but kept visible, so its
			// space remains.
			venueHeadImage.setImageResource(android.R.color.transparent);
			venueHeadImage.setVisibility(View.VISIBLE);
		}
		// Switches from the loading state to the details: reload button and spinner hidden,
		// details shown.
		mFragmentView.findViewById(R.id.venue_home_reload_btn).setVisibility(View.GONE);
		mFragmentView.findViewById(R.id.venue_details).setVisibility(View.VISIBLE);
		mFragmentView.findViewById(R.id.progress).setVisibility(View.GONE);
		ExpandableTextView tvLongText = (ExpandableTextView) mFragmentView.findViewById(R.id.tv_venue_about);
		// The divider follows the long text, hidden together with it when the text is empty.
		if (mVenue.getLongText() == null || mVenue.getLongText().isEmpty()) {
			tvLongText.setVisibility(View.GONE);
			mFragmentView.findViewById(R.id.divider).setVisibility(View.GONE);
		} else {
			tvLongText.setText(mVenue.getLongText());
			tvLongText.setVisibility(View.VISIBLE);
			mFragmentView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
		}
		((TextView) mFragmentView.findViewById(R.id.tv_venue_address)).setText(mVenue.getAddress());

		if (mVenue.getLatitude() != null && mVenue.getLongitude() != null) {
			mFragmentView.findViewById(R.id.tv_venue_address_container).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// A geo URI with 0,0 and q=lat,lng asks a map app to mark the coordinates;
						// for example 48.1 and 11.5 give "geo:0,0?q=48.1,11.5".
						String location = "geo:0,0?q=" + mVenue.getLatitude() + "," + mVenue.getLongitude();
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(location));
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
						ThemedDialogFragment.createDialog(getActivity(), R.string.sorry, R.string.no_suitable_activity, null);
					}
				}
			});
			mFragmentView.findViewById(R.id.tv_venue_address_container).setVisibility(View.VISIBLE);
		} else {
			mFragmentView.findViewById(R.id.tv_venue_address_container).setVisibility(View.GONE);
		}
		TextView tvWebsite = (TextView) mFragmentView.findViewById(R.id.tv_venue_website);
		tvWebsite.setText(mVenue.getWebLink());
		View tvWebsiteContainer = mFragmentView.findViewById(R.id.tv_venue_website_container);
		// The listener is always attached, but the container is shown only for a non-empty link;
		// any failure to open the link is only logged.
		tvWebsiteContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					browserIntent.setData(Uri.parse(mVenue.getWebLink()));
					startActivity(browserIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		if (mVenue.getWebLink() != null && !mVenue.getWebLink().contentEquals("")) {
			tvWebsiteContainer.setVisibility(View.VISIBLE);
		} else {
			tvWebsiteContainer.setVisibility(View.GONE);
		}
		((TextView) mFragmentView.findViewById(R.id.tv_venue_open)).setText(mVenue.getOpeningHours());
		// Opening hours are set even when empty; only the container visibility depends on the
		// value.
		if (mVenue.getOpeningHours() != null && !mVenue.getOpeningHours().contentEquals("")) {
			mFragmentView.findViewById(R.id.tv_venue_open_container).setVisibility(View.VISIBLE);
		} else {
			mFragmentView.findViewById(R.id.tv_venue_open_container).setVisibility(View.GONE);
		}
		TextView tvEmail = (TextView) mFragmentView.findViewById(R.id.tv_venue_email);
		if (mVenue.getEmail() == null || mVenue.getEmail().contentEquals("")) {
			mFragmentView.findViewById(R.id.tv_venue_email_container).setVisibility(View.GONE);
		} else {
			tvEmail.setText(mVenue.getEmail());
			View email = mFragmentView.findViewById(R.id.tv_venue_email_container);
			email.setVisibility(View.VISIBLE);
			email.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						// A mailto URI with a chooser lets the user pick the mail app; a missing
						// app is reported with a dialog.
						Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mVenue.getEmail(), null));
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, "EXTRA_SUBJECT");
						startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
						ThemedDialogFragment.createDialog(getActivity(), R.string.sorry, R.string.no_suitable_activity, null);
					}
				}
			});
		}
		TextView phone = (TextView) mFragmentView.findViewById(R.id.tv_venue_phone);
		// Tapping the phone row opens the dialer just like the call button in inflateNotChecked.
		if (mVenue.getPhoneNumber() != null && !mVenue.getPhoneNumber().isEmpty()) {
			phone.setText(mVenue.getPhoneNumber());
			View viewPhone = mFragmentView.findViewById(R.id.tv_venue_phone_container);
			viewPhone.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String phoneNumber = "tel:" + mVenue.getPhoneNumber();
					Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNumber));
					try {
						startActivity(callIntent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
						ThemedDialogFragment.createDialog(getActivity(), R.string.sorry, R.string.device_cant_call, null);
					}
				}
			});
			viewPhone.setVisibility(View.VISIBLE);
		} else {
			mFragmentView.findViewById(R.id.tv_venue_phone_container).setVisibility(View.GONE);
		}
		// The special offer block appears only for non-empty loyalty text.
		if (mVenue.getLoyaltyInfo() != null && !mVenue.getLoyaltyInfo().contentEquals("")) {
			mFragmentView.findViewById(R.id.special_offer).setVisibility(View.VISIBLE);
			((TextView) mFragmentView.findViewById(R.id.tv_venue_loyalty)).setText(mVenue.getLoyaltyInfo());
		} else {
			mFragmentView.findViewById(R.id.special_offer).setVisibility(View.GONE);
		}
	}

	/**
	 * When this venue is not checked in, shows the user's last visit from the local session
	 * history in MessagesDAO, or a not-yet-visited text when no session is stored. Fast-food
	 * venues hide the row regardless.
	 */
	public void setLastCheckInDate() {
		final View warning = mFragmentView.findViewById(R.id.warning_actions_disabled);
		final TextView lastSeen = (TextView) mFragmentView.findViewById(R.id.tv_last_seen);
		final View imgLastSeen = mFragmentView.findViewById(R.id.tv_last_seen_container);
		VenuesCache cache = VenuesCache.getInstance();
		if (getActivity() != null && !cache.isThisVenueCheckedIn(mVenueId)) {
			imgLastSeen.setVisibility(View.VISIBLE);
			Bundle sessionInfo = new MessagesDAO().getLatestSessionInfo(mVenueId);
			boolean showWarning = cache.isCheckedIn() && cache.getSession().getVenueId().equals(mVenueId) && mVenue != null && !cache.isCheckedVenueActiveActions();
			lastSeen.setVisibility(showWarning ? View.INVISIBLE : View.VISIBLE);
			warning.setVisibility(showWarning ? View.VISIBLE : View.INVISIBLE);
			if (sessionInfo == null) {
				lastSeen.setText(getString(R.string.not_checked_here_yet));
			} else {
				Date date = null;
				// The check-out time is preferred; the check-in time is used when the session has
				// no check-out, and the result reads "<last seen> <date> | <spot group> <spot
				// name>".
				if (sessionInfo.getSerializable("check_out") != null) {
					date = (Date) sessionInfo.getSerializable("check_out");
				} else {
					date = (Date) sessionInfo.getSerializable("check_in");
				}
				SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.date_format));
				lastSeen.setText(getString(R.string.last_time_seen_here) + " " + sdf.format(date) + " | " + sessionInfo.getString("spot_group") + " "
						+ sessionInfo.getString("spot_name"));
			}
		}

		// Runs after the branch above so a fast-food venue always ends with the row hidden.
		if (mVenue != null && cache.isVenueFastFoodType(mVenue)) {
			imgLastSeen.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPreExecute(int type, Bundle data) {
		super.onPreExecute(type, data);
		// Only check-out shows a progress dialog; the detail request relies on the page's own
		// progress view.
		switch (type) {
		case ValdaniaMsgHandler.MSG_CHECK_OUT:
			showProgressDialog(ValdaniaApplication.getInstance().getString(R.string.checking_out));
			break;
		}
	}

	@Override
	protected void onCancel(int type, Bundle data) {
		super.onCancel(type, data);
		// Cancelling a check-out must close the dialog opened in onPreExecute.
		switch (type) {
		case ValdaniaMsgHandler.MSG_CHECK_OUT:
			hideProgressDialog();
			break;
		}
	}

	@Override
	protected void onPostExecute(int type, Bundle data, int statusCode) {
		super.onPostExecute(type, data, statusCode);
		switch (type) {
		// Successful check-out is handed to VenueActivity.onCheckOut; any other status code shows
		// a connection problem dialog.
		case ValdaniaMsgHandler.MSG_CHECK_OUT:
			hideProgressDialog();
			if (statusCode == ErrorCodes.OK) {
				((VenueActivity) getActivity()).onCheckOut();
			} else {
				ThemedDialogFragment.createDialog(getActivity(), R.string.sorry, R.string.connection_problem, null);
			}
			break;
		case ValdaniaMsgHandler.MSG_GET_VENUE_DETAIL:
			// Success runs the same steps as the cache path in updateVenue, with the carousel name
			// update done last.
			if (statusCode == ErrorCodes.OK) {
				VenueTO venue = (VenueTO) data.getSerializable("data");
				// The fetched venue replaces mVenue, so later setButtons and click listeners use
				// these details.
				this.mVenue = venue;
				setView();
				VenuesCache cache = VenuesCache.getInstance();
				setButtons(mFragmentView, cache.isThisVenueCheckedIn(mVenueId));
				mCallbacks.venueDetailsLoaded(venue);
				ContentValues cv = new ContentValues();
				cv.put("name", this.mVenue.getName());
				getActivity().getContentResolver().update(ContentProviderDb.CONTENT_URI_CAROUSEL, cv, "venue_id=" + mVenueId, null);
				return;
			} else {
				// On failure the details and spinner are hidden and a reload button is offered
				// instead.
				mFragmentView.findViewById(R.id.venue_home_reload_btn).setVisibility(View.VISIBLE);
				mFragmentView.findViewById(R.id.venue_home_reload_btn).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The retry goes back through updateVenue's cache check, so it sends the
						// request again unless the cache has become usable meanwhile.
						mFragmentView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
						v.setVisibility(View.GONE);
						// retry loading venue details
						updateVenue(false);
					}
				});
				mFragmentView.findViewById(R.id.venue_details).setVisibility(View.GONE);
				mFragmentView.findViewById(R.id.progress).setVisibility(View.GONE);
			}
			break;
		}
	}
}
