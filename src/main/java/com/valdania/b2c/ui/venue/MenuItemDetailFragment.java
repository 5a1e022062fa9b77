/*
 * Shows one menu item's details and lets a checked-in user change how many of it sit in a local
 * order list. When the view is created, an optional JSON preview from the arguments fills the
 * screen at once, while a MSG_GET_MENU_ITEM_DETAIL task fetches the full detail; its result
 * reaches onPostExecute, which fills the view again, adds the long description and starts
 * GetImageTaskImpl. setMenuItem reads the current count from the items table through the content
 * provider and wires the increment and decrement buttons, which add or remove rows and report the
 * group id to the host activity's callbacks. mVenueId is shared by the broadcast receiver, the
 * queries, the share action and the task results.
 */
package com.valdania.b2c.ui.venue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.valdania.R;
import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.api.ErrorCodes;
import com.valdania.b2c.api.GetImageTask;
import com.valdania.b2c.api.ValdaniaMsgHandler;
import com.valdania.b2c.database.ContentProviderDb;
import com.valdania.b2c.model.VenueWrapper;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.ui.ValdaniaFragment;
import com.valdania.b2c.ui.widget.MenuItemImageView;
import com.valdania.b2c.ui.widget.PriceContainer;
import com.valdania.b2c.utils.BitmapLruCache;
import com.valdania.b2c.utils.FirebaseConstants;
import com.valdania.b2c.utils.TextViewUtils;
import com.valdania.to.client.v01.CodeBookTO;
import com.valdania.to.client.v01.NotificationTypeTO;
import com.valdania.to.menu.v01.MenuItemDetailTO;
import com.valdania.to.menu.v01.MenuItemTO;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * The host activity must implement VenueMenuFragmentCallbacks and may carry a "venueId" intent
 * extra; the arguments may carry "json", "path", "id", "uuid" and "language".
 */
public class MenuItemDetailFragment extends ValdaniaFragment {

	/**
	 * Host activity, cast in onAttach; it receives onItemsChanged with a group id after each count
	 * change and setVenueId after a successful load.
	 */
	private VenueMenuFragment.MenuFragmentCallbacks mCallbacks;
	/**
	 * Last item passed to setMenuItem; the share action takes its title and description from it.
	 */
	private MenuItemTO mMenuItem;
	/**
	 * Captured in onCreateOptionsMenu so that setMenuItem can reveal the share entry if the menu
	 * was built before any item arrived.
	 */
	private MenuItem mShareMenuItem;
	/**
	 * Image load started in onPostExecute and cancelled in onDetach.
	 */
	private GetImageTask mTask;
	/**
	 * Set when the image task finishes; while it is null, sharing falls back to a fixed image.
	 */
	private String mImageUUID;
	/**
	 * Read from the activity intent (0 when absent) and replaced by the venue id in a successful
	 * detail result that contains one.
	 */
	private long mVenueId;

	/**
	 * Handles only CHECK_ACTIVE_OPERATIONS_ALLOWED notifications; it shows both count buttons when
	 * this venue is checked in and active actions are allowed, and hides them otherwise.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {

				// Enum.valueOf throws on a missing or unknown name; the catch below swallows that,
				// so such broadcasts are ignored.
				NotificationTypeTO type = NotificationTypeTO.valueOf(intent
						.getStringExtra("notificationType"));
				switch (type) {
				case CHECK_ACTIVE_OPERATIONS_ALLOWED:
					boolean isCheckedIn = VenuesCache.getInstance()
							.isThisVenueCheckedIn(mVenueId)
							&& VenuesCache.getInstance()
									.isCheckedVenueActiveActions();

					View decBtn = mFragmentView.findViewById(R.id.menu_item_dec_btn);
					View incBtn = mFragmentView.findViewById(R.id.menu_item_inc_btn);
					
					if (isCheckedIn){
						decBtn.setVisibility(View.VISIBLE);
				        incBtn.setVisibility(View.VISIBLE);
					}
					else{
						decBtn.setVisibility(View.GONE);
				        incBtn.setVisibility(View.GONE);
					}
					
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_menu_item_detail, container,
				false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NO_TITLE, 0);
		// Needed for onCreateOptionsMenu to be called, which adds the share entry.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.item_detail, menu);
		mShareMenuItem = menu.findItem(R.id.menu_item_share_fb);
		if (mShareMenuItem != null) {
			// The share entry stays hidden until an item is known.
			mShareMenuItem.setVisible(mMenuItem != null);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Enforces the host contract and rethrows with a message naming the required
			// interface.
			mCallbacks = (VenueMenuFragment.MenuFragmentCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement VenueMenuFragment.MenuFragmentCallbacks");
		}
		// Registered here and unregistered in onDetach, so the receiver lives only while the
		// fragment is attached.
		activity.registerReceiver(mReceiver, new IntentFilter(
				"prodGcmIntentService"));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mFragmentView = view;
		mProgressView = mFragmentView.findViewById(R.id.progress_rl);
		mErrorView = mFragmentView.findViewById(R.id.error_rl);

		mErrorView.findViewById(R.id.reload_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						reload();
					}
				});

		// 0 when the activity was not started with a venue; reload relies on this to pick the
		// uuid-based request.
		mVenueId = getActivity().getIntent().getLongExtra("venueId", 0);
		
		String menuItemJson = getArguments().getString("json", null);

		MenuItemTO menuItemTO = null;
		if (menuItemJson != null) {
			menuItemTO = new Gson().fromJson(menuItemJson, MenuItemTO.class);
		}

		String path = getArguments().getString("path");
		// The path row is shown only for a non-empty value and is removed from the layout
		// otherwise.
		if (path != null && !path.contentEquals("")){
			((TextView)view.findViewById(R.id.menu_item_path)).setText(path);
		}
		else{
			view.findViewById(R.id.menu_item_path).setVisibility(View.GONE);
		}
				
		// The request starts before the preview is drawn; setMenuItem below needs mFragmentView,
		// which is already set above.
		reload();

		mFragmentView = view;

		// The preview fills the screen at once; the full detail from onPostExecute later
		// overwrites it.
		if (menuItemTO != null) {
			setMenuItem(menuItemTO);
		}

	}

	/**
	 * Builds one of two requests: with a venue id in the intent, it asks by mVenueId and the
	 * argument "id"; without one, it asks by "uuid" and "language", and only that form shows the
	 * progress view in onPreExecute.
	 */
	private void reload(){
		long venueId = getActivity().getIntent().getLongExtra("venueId", 0);

		if (venueId != 0) {
			Bundle params4task = new Bundle();
			params4task.putInt("msgType", ValdaniaMsgHandler.MSG_GET_MENU_ITEM_DETAIL);
			params4task.putLong("venueId", mVenueId);
			params4task.putLong("id", getArguments().getLong("id"));

			startTask(params4task, true);
		} else {
			Bundle params4task = new Bundle();
			params4task.putInt("msgType", ValdaniaMsgHandler.MSG_GET_MENU_ITEM_DETAIL);
			params4task.putString("uuid", getArguments().getString("uuid"));
			params4task.putString("language", getArguments().getString("language"));

			startTask(params4task, true);
		}
		
	}
	
	/**
	 * Shares a link built from the item UUID and the venue language, which defaults to "EN" when
	 * the venue is not cached; the preview image comes from mImageUUID or from a fixed fallback.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.menu_item_share_fb:
			Uri uri = null;
			if (mImageUUID == null) {
				uri = Uri
						.parse("https://menu-share.example//images/Symbol_600x721.png");
			} else {
				uri = Uri.parse("https://menu-share.example/backend-prod/image"
						+ "?uuid=" + mImageUUID);
			}
			String languageCode = "EN";
			
			VenueWrapper venueWrapper = VenuesCache.getInstance()
					.getCachedValues().get(mVenueId);

			if (venueWrapper != null) {
				languageCode = venueWrapper.getLanguageCode();
			}

			ShareLinkContent.Builder linkBuilder = new ShareLinkContent.Builder()
					.setContentUrl(
							Uri.parse("https://menu-share.example/"
									+ "menu-item/index"
									+ ".jsp" + "?UUID="
									+ mMenuItem.getUUID() + "&language=" + languageCode))
					.setImageUrl(uri);
			// The title is "venue - item" when the venue name is cached, for example "Blue Cafe -
			// Latte", and otherwise just the item name.
			if (mMenuItem != null){
				String venueName = VenuesCache.getInstance().getVenueName(mVenueId);
				linkBuilder.setContentTitle(
						(venueName != null ? venueName + " - " : "") + mMenuItem.getName());
				linkBuilder.setContentDescription(mMenuItem.getShortDescription());
			}
			ShareDialog.show(this, linkBuilder.build());
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	/**
	 * Called with the preview and again with the fetched detail; each call refreshes every field
	 * and attaches new button listeners.
	 */
	private void setMenuItem(final MenuItemTO menuItemTO) {
		//name, short description, retail price and measure units as shown in the GUI
		mMenuItem = menuItemTO;
		if (mShareMenuItem != null){
			mShareMenuItem.setVisible(true);
		}
		
		final TextView cntTv = (TextView) mFragmentView.findViewById(R.id.menu_item_cnt);
		final View decBtn = mFragmentView.findViewById(R.id.menu_item_dec_btn);
		final PriceContainer priceContainer = (PriceContainer)mFragmentView
		.findViewById(R.id.price_container);
		
		TextView tv = (TextView) mFragmentView.findViewById(R.id.menu_item_name);
		tv.setText(menuItemTO.getName());
		
		tv = (TextView) mFragmentView
				.findViewById(R.id.menu_item_short_description);
		if (menuItemTO.getShortDescription() != null
				&& !menuItemTO.getShortDescription().isEmpty()) {
			tv.setText(menuItemTO.getShortDescription());
		} else {
			tv.setVisibility(View.GONE);
		}

		BigDecimal amount = menuItemTO.getAmount();
		DecimalFormat df = TextViewUtils.getDecimalFormatForPrice();
		
		// For an uncached venue, a fresh wrapper is used; whenever a measure-unit or currency
		// lookup returns null, the raw code from the item is shown instead.
		VenueWrapper wrapper = VenuesCache
				.getInstance().getCachedValues().get(mVenueId);
		if (wrapper == null) {
			wrapper = new VenueWrapper(mVenueId);
		}	
		
		// The amount line appears only for a positive amount, as the formatted amount, a space and
		// then the unit name or raw unit code.
		if (amount != null && amount.doubleValue() > 0) {
			String amountStr = df.format(amount) + " ";
			CodeBookTO code = wrapper.getMeasureUnit(menuItemTO.getMeasureUnits());
			amountStr += code == null ? menuItemTO.getMeasureUnits() : code
					.getName();
			((TextView) mFragmentView.findViewById(R.id.menu_item_amount))
					.setText(amountStr);

			mFragmentView.findViewById(R.id.menu_item_amount).setVisibility(
					View.VISIBLE);
		}
		else{
			mFragmentView.findViewById(R.id.menu_item_amount).setVisibility(
					View.GONE);
		}
	
		String price = df.format(menuItemTO.getPrice()) + " ";
		final CodeBookTO codeBookPrice = wrapper.getCurrency(menuItemTO.getCurrency());

		
		price += codeBookPrice == null ? menuItemTO
				.getCurrency() : codeBookPrice.getName();

		// The unit price and the total share one text size so that they line up.
		priceContainer.getPriceField().setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    	priceContainer.getPriceTotalField().setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		
		priceContainer.getPriceField().setText(price);
		
		// Each row in items is one ordered unit, keyed by the venue id (stored in "name") and the
		// item id, so count(*) gives the quantity.
		Cursor c = getActivity().getContentResolver().query(ContentProviderDb.CONTENT_URI_ITEMS,
                new String[]{"count(*)"},
                "name=" + mVenueId + " AND item_id=" + menuItemTO.getId(),
                null,
                null);
		
		// The count starts invisible and is shown only when at least one unit exists.
		if (c != null){
			mFragmentView.findViewById(R.id.menu_item_cnt)
			.setVisibility(View.INVISIBLE);
			if (c.getCount() > 0){
			
				c.moveToFirst();
				int cnt = c.getInt(0);

				if (cnt > 0){
					priceContainer.getPriceTotalField().setVisibility(View.VISIBLE);
					cntTv.setVisibility(View.VISIBLE);
					
					// The total is price × count; for example, 2.50 × 3 = 7.50, shown as " = "
					// followed by the formatted total and the currency.
					String priceTotal = df.format(menuItemTO.getPrice().multiply(new BigDecimal(cnt)))+ " ";
					priceTotal += codeBookPrice == null ? menuItemTO
							.getCurrency() : codeBookPrice.getName();
					priceContainer.getPriceTotalField().setText(" = " + priceTotal);
				}
				else{
					priceContainer.getPriceTotalField().setVisibility(View.GONE);
					cntTv.setVisibility(View.INVISIBLE);
				}
				mFragmentView.findViewById(R.id.menu_item_dec_btn).setEnabled(cnt > 0);
				cntTv.setText(String.valueOf(cnt) + "x");
				// The tag holds the in-memory counter that both click handlers read and update.
				cntTv.setTag(R.id.items_cnt, Integer.valueOf(cnt));
			}
			c.close();
		}
		
		// Editing requires a global check-in whose session venue equals mVenueId, a cached venue
		// TO, and permission for active actions; otherwise both buttons are hidden.
		boolean isCheckedIn = VenuesCache.getInstance().isCheckedIn()
				&& VenuesCache
						.getInstance()
						.getSession()
						.getVenueId()
						.equals(mVenueId)
				&& wrapper
						.getVenueTO() != null
				&& VenuesCache
						.getInstance()
						.isCheckedVenueActiveActions();

		if (isCheckedIn) {
			decBtn.setVisibility(View.VISIBLE);
			decBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The label and total update before the database changes, so the view reflects
					// the new count even if no row is found to delete.
					Integer cnt = (Integer) cntTv.getTag(R.id.items_cnt);
					cnt--;
					cntTv.setTag(R.id.items_cnt, cnt);
					if (cnt > 0){
						priceContainer.getPriceTotalField().setVisibility(View.VISIBLE);
						cntTv.setVisibility(View.VISIBLE);
						
						DecimalFormat df = TextViewUtils.getDecimalFormatForPrice();		
						String priceTotal = df.format(menuItemTO.getPrice().multiply(new BigDecimal(cnt)))+ " ";
						priceTotal += codeBookPrice == null ? menuItemTO
								.getCurrency() : codeBookPrice.getName();
						priceContainer.getPriceTotalField().setText(" = " + priceTotal);
					}
					else{
						priceContainer.getPriceTotalField().setVisibility(View.GONE);
						cntTv.setVisibility(View.INVISIBLE);
					}
					v.setEnabled(cnt > 0);
					cntTv.setText(cnt + "x");
					
					ContentResolver resolver = getActivity().getContentResolver();
					// Ordering by _id DESC LIMIT 1 picks the newest row for this venue and item,
					// so one click removes exactly one unit.
					Cursor c = resolver.query(ContentProviderDb.CONTENT_URI_ITEMS,
			                new String[]{"_id", "group_id"},
			                "name=" + mVenueId + " AND item_id=" + menuItemTO.getId(),
			                null,
			                "_id DESC LIMIT 1");
					
					if (c != null){
						if (c.getCount() > 0){
							c.moveToFirst();
							String id = c.getString(0);
							Long groupId = c.getLong(1);
							// The group cleanup runs directly on the database, so the content
							// resolver raises no change for it; notifyChange is sent by hand, and
							// only when a group was removed.
							SQLiteDatabase db = ValdaniaApplication.getWritableDatabase(getActivity());
							getActivity().getContentResolver().delete(
									ContentProviderDb.CONTENT_URI_ITEMS, "_id=" + id,
									null);

							// remove groups that no longer contain any item
							int deletedRows = db.delete("groups",
										"NOT EXISTS(SELECT NULL FROM items WHERE items.group_id=groups._id)", null);
							if (deletedRows > 0){
								getActivity().getContentResolver().notifyChange(ContentProviderDb.CONTENT_URI_GROUPS, null);
							}

							// The host is told the group of the removed unit.
							mCallbacks.onItemsChanged(groupId);
						}
						c.close();
					}
				}
			});
		} else {
			decBtn.setVisibility(View.GONE);
		}
    	final View incBtn = mFragmentView.findViewById(R.id.menu_item_inc_btn);
		
		if (isCheckedIn) {
			incBtn.setVisibility(View.VISIBLE);
			incBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Same display steps as decrement, followed by inserting one row.
					Integer cnt = (Integer) cntTv.getTag(R.id.items_cnt);
					cnt++;
					cntTv.setTag(R.id.items_cnt, cnt);
					if (cnt > 0){
						priceContainer.getPriceTotalField().setVisibility(View.VISIBLE);
						cntTv.setVisibility(View.VISIBLE);
						
						DecimalFormat df = TextViewUtils.getDecimalFormatForPrice();		
						String priceTotal = df.format(menuItemTO.getPrice().multiply(new BigDecimal(cnt)))+ " ";
						priceTotal += codeBookPrice == null ? menuItemTO
								.getCurrency() : codeBookPrice.getName();
						priceContainer.getPriceTotalField().setText(" = " + priceTotal);
					}
					else{
						priceContainer.getPriceTotalField().setVisibility(View.GONE);
						cntTv.setVisibility(View.INVISIBLE);
					}
					decBtn.setEnabled(cnt > 0);
					cntTv.setText(cnt + "x");
					
					SQLiteDatabase db = ValdaniaApplication
							.getWritableDatabase(getActivity());
					Long venueId = mVenueId;
					// The newest row for this venue and item supplies the group to reuse; when
					// none exists, a new group row is inserted through the provider, and its id is
					// parsed from the returned URI.
					Cursor c = db
							.query("items",
									new String[] { "_id", "group_id" },
									"name=" + venueId + " AND item_id="
											+ menuItemTO.getId(), null, null,
									null, "_id DESC LIMIT 1");

					Long groupId;
					if (c != null && c.getCount() > 0) {
						c.moveToFirst();
						groupId = c.getLong(c.getColumnIndex("group_id"));
						c.close();
					} else {
						if (c != null) c.close();
						ContentValues cv = new ContentValues();
						cv.put("name", String.valueOf(venueId));
						Uri uri = ValdaniaApplication.getInstance()
								.getContentResolver()
								.insert(ContentProviderDb.CONTENT_URI_GROUPS, cv);
						groupId = ContentUris.parseId(uri);
					}

					// One new items row records one more unit, with the venue id stored as a
					// string in "name".
					ContentValues cv = new ContentValues();
					cv.put("item_id", menuItemTO.getId());
					cv.put("name", String.valueOf(venueId));
					cv.put("group_id", groupId);
					getActivity()
							.getContentResolver()
							.insert(ContentProviderDb.CONTENT_URI_ITEMS, cv);

					mCallbacks.onItemsChanged(groupId);

					// Obtain the FirebaseAnalytics instance.
				    FirebaseAnalytics firebaseAnalytics = ValdaniaApplication.getInstance().getFirebaseAnalytics();
				    // Add to cart
			        Bundle map = new Bundle();

			        // Logs an add-to-cart event with an empty parameter bundle.
			        firebaseAnalytics.logEvent(FirebaseConstants.EVENT_ADD_ITEM_BTN, map);
					
					
				}
			});
		} else {
			incBtn.setVisibility(View.GONE);
		}
		
    }
	
	@Override
	protected void onPreExecute(int msg, Bundle params) {
		super.onPreExecute(msg, params);
		switch (msg) {
		case ValdaniaMsgHandler.MSG_GET_MENU_ITEM_DETAIL:
			// The progress view appears only for uuid-based requests; the error view is hidden for
			// both kinds.
			if (params.containsKey("uuid")) {
				mProgressView.setVisibility(View.VISIBLE);
			} 
			mErrorView.setVisibility(View.GONE);			
			break;
		}
	}	
	
	/**
	 * On OK, it adopts a returned venue id and passes it to the host, refills the view from the
	 * detail and loads the image; on any other code it shows the error view, whose button calls
	 * reload.
	 */
	@Override
	protected void onPostExecute(int msg, Bundle params, int errorCode) {
		super.onPostExecute(msg, params, errorCode);
		switch (msg) {
		case ValdaniaMsgHandler.MSG_GET_MENU_ITEM_DETAIL:
			mProgressView.setVisibility(View.GONE);
			if (errorCode == ErrorCodes.OK) {
				if (params.containsKey("venueId")) {
					mVenueId = params.getLong("venueId");
					mCallbacks.setVenueId(mVenueId);
				}
				
				final MenuItemDetailTO menuItemDetailTO = (MenuItemDetailTO) params
						.getSerializable("data");
				
				setMenuItem(menuItemDetailTO);

				TextView tv = (TextView) mFragmentView
						.findViewById(R.id.menu_item_desc);
				tv.setText(menuItemDetailTO.getLongDescription());

				if (menuItemDetailTO.getImageId() != null) {
					MenuItemImageView im = (MenuItemImageView) mFragmentView
							.findViewById(R.id.menu_item_image);

					// Integer.MAX_VALUE is passed as the maximum height, and error_image is shown
					// on failure; the override stores the loaded image's uuid for sharing.
					mTask = new GetImageTaskImpl(menuItemDetailTO.getImageId(), im,
							Integer.MAX_VALUE, R.drawable.error_image, mFragmentView){
							
							@Override
							protected void onPostExecute(BitmapLruCache.CachedImage image) {
								super.onPostExecute(image);
								mImageUUID = image.uuid;
							}
							
					};
					// From Honeycomb on, plain execute() runs tasks one after another, so the
					// thread pool lets this load run alongside other tasks.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					    mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else{
						mTask.execute();
					}
				} 
				else{
					// Without an image id, the image view is shown and the spinner is hidden.
					mFragmentView.findViewById(R.id.menu_item_image).setVisibility(View.VISIBLE);
	    			mFragmentView.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
				}
			} else {
				mErrorView.setVisibility(View.VISIBLE);
			}
			break;
		}
	}
	
	/**
	 * Stops the image load and balances the receiver registration made in onAttach.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		if (mTask != null) {
			mTask.cancel(true);
		}
		getActivity().unregisterReceiver(mReceiver);
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Static, so it keeps no reference to the fragment; it holds only the fragment's view, which
	 * it uses to swap the image and the spinner.
	 */
	private static class GetImageTaskImpl extends GetImageTask{
		private View mFragmentView;
		public GetImageTaskImpl(Long id, ImageView iv, int maxHeight, int drawable, View fragmentView) {
			super(id, iv, maxHeight, drawable);
			mFragmentView = fragmentView;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Hides the image and shows the spinner while the bitmap loads.
			mFragmentView.findViewById(R.id.menu_item_image).setVisibility(View.INVISIBLE);
			mFragmentView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onPostExecute(BitmapLruCache.CachedImage image) {
		super.onPostExecute(image);
		try{	
			mFragmentView.findViewById(R.id.menu_item_image).setVisibility(View.VISIBLE);
			mFragmentView.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
			// Drops the view once loading ends, so the finished task no longer references it.
			mFragmentView = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
	}
}
