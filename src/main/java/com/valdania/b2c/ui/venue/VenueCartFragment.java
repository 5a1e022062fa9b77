/*
 * Shows one venue's cart as a list, keeps the total price and footer controls in step with the
 * cart data, and sends the order. The venue id comes from the host activity's intent in
 * onViewCreated. A CursorLoader over that venue's group rows feeds CartAdapter, and a
 * ContentObserver on the items URI redraws the adapter when items change. Price calculation and
 * order creation run through startTask, and the overridden onPreExecute, onCancel and
 * onPostExecute hooks update the price label, the progress dialog and the result dialogs. A layout
 * listener, added in onResume and removed in onPause, watches the soft keyboard so the message
 * editor folds back to its label when the keyboard closes.
 */
package com.valdania.b2c.ui.venue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valdania.R;
import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.api.ErrorCodes;
import com.valdania.b2c.api.ValdaniaMsgHandler;
import com.valdania.b2c.database.ContentProviderDb;
import com.valdania.b2c.model.VenueWrapper;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.model.menu.MenuWrapper;
import com.valdania.b2c.model.messages.OrderSendAdapterItem;
import com.valdania.b2c.ui.dialog.OrderConfirmationDialog;
import com.valdania.b2c.ui.dialog.ThemedDialogFragment;
import com.valdania.b2c.ui.dialog.ThemedDialogTwoButtonsFragment;
import com.valdania.b2c.ui.widget.CartListView;
import com.valdania.b2c.ui.widget.RecentOrderContainer;
import com.valdania.b2c.utils.AndroidUtils;
import com.valdania.b2c.utils.FirebaseConstants;
import com.valdania.to.menu.v01.MenuTO;
import com.valdania.to.operator.v01.VenueTO;

@SuppressWarnings("deprecation")
public class VenueCartFragment extends VenueFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, CartAdapter.AdapterDataChangedCallbacks {
	/**
	 * The loader asks only for the _id column of each group row.
	 */
	private static final String[] GROUPS_SUMMARY_PROJECTION = new String[] { "_id" };

	/**
	 * Implemented by the host activity; onAttach casts the activity to this type, so an activity
	 * without it fails when the fragment attaches. onPriceChanged receives a price, the
	 * calculating text or the cart title.
	 */
	public interface Callbacks {
		void onOrderSent(OrderSendAdapterItem orderSendAdapterItem);

		void onPriceChanged(String price);
	}

	private TextView mActiveOperationsDisabledLabel;
	private Callbacks mCallbacks;
	/**
	 * Bound to the looper of the thread that builds the fragment; the content observer delivers
	 * onChange through it, so the adapter is notified on that thread.
	 */
	private Handler mHandler = new Handler();
	private CartAdapter mAdapter;
	private CartListView mList;
	private View mFooterView;
	private TextView mTotalPrice;
	private TextView mMessageTV;
	private View mMessageLayout;
	private EditText mMessageET;
	private RecentOrderContainer mRecentOrders;

	// resize
	private View mActivityRootView;
	/**
	 * Set once the layout listener sees a height gap big enough to be the keyboard, so the editor
	 * is collapsed only when the keyboard goes from open to closed, not on every layout pass.
	 */
	private boolean mIsOpened = false;
	/**
	 * Registered in onAttach for the items URI and its descendants, and unregistered in onDetach;
	 * an item change only redraws the adapter, while group rows come from the loader.
	 */
	private ContentObserver mObserver = new ContentObserver(mHandler) {
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	private ViewTreeObserver.OnGlobalLayoutListener mOnLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			// The gap between the full root view and the content view is the height taken by the
			// soft keyboard: at density 3, 150dp is 450px, so a gap of 1920 - 1100 = 820px counts
			// as open.
			int heightDiff = mActivityRootView.getRootView().getHeight()
					- mActivityRootView.getHeight();
			if (heightDiff > AndroidUtils.dpToPx(150)) { // if more than 150dp, its probably a keyboard...
				mIsOpened = true;
			} else if (mIsOpened == true) {
				mIsOpened = false;
				mMessageLayout.setVisibility(View.GONE);
				mMessageTV.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Acts only when the views exist and the cart is empty (adapter count 0). It writes a zero
	 * total followed by the menu's currency name, or just "0" when the venue or its menu is not
	 * cached yet.
	 */
	public void setPrice() {
		if (mAdapter != null && mAdapter.getCount() == 0
				&& mTotalPrice != null) {
			String txt = "0";
			VenueWrapper venueWrapper = VenuesCache.getInstance()
					.getCachedValues().get(mVenueId);
			MenuTO menuTO = null;
			if (venueWrapper != null) {
				menuTO = venueWrapper.getMenuTO();
			}

			if (venueWrapper != null && menuTO != null) {
				txt += " "
						+ venueWrapper.getCurrency(menuTO.getCurrency())
								.getName();
			}
			mTotalPrice.setText(txt);
		}
	}

	@Override
	public void onDataChanged() {
		calculatePrice();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mFragmentView = inflater.inflate(R.layout.fragment_cart, container,
				false);
		return mFragmentView;
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		super.onAttach(activity);
		// The observer is registered before any view exists, so its onChange checks mAdapter for
		// null.
		getActivity().getContentResolver().registerContentObserver(
				ContentProviderDb.CONTENT_URI_ITEMS, true, mObserver);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mCallbacks = (Callbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement VenueCartFragment.Callbacks");
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Falls back to 0 when the intent carries no venueId. The list, the adapter, the recent
		// orders and the loader selection below all use this id.
		mVenueId = getActivity().getIntent().getLongExtra("venueId", 0L);
		View newGroupView = null;

		mActiveOperationsDisabledLabel = (TextView) mFragmentView
				.findViewById(R.id.disabled_add_items_to_cart);

		// Inflated without a parent and handed to CartAdapter. The message label, send button,
		// total price and recent orders are all looked up inside it.
		mFooterView = View.inflate(view.getContext(),
				R.layout.cart_footer, null);

		mMessageLayout = mFragmentView.findViewById(R.id.cart_message_layout);
		mMessageET = (EditText) mMessageLayout.findViewById(R.id.cart_message);
		mMessageTV = (TextView) mFooterView
				.findViewById(R.id.message_text);
		// Swaps the label for the inline editor, copies the current text in with the cursor at its
		// end, and asks for the keyboard.
		mMessageTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mMessageLayout.setVisibility(View.VISIBLE);
				mMessageTV.setVisibility(View.INVISIBLE);
				mMessageET.requestFocus();
				mMessageET.setText(mMessageTV.getText());
				mMessageET.setSelection(mMessageTV.getText().length());

				// show keyboard
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mMessageET, 0);

				// set value
				Button btnOk = (Button) mMessageLayout.findViewById(R.id.btn_ok);
				// Copies the editor text back into the label and hides the keyboard for the
				// windows of both views.
				btnOk.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mMessageTV.setText(mMessageET.getText());
						try {
							// hide keyboard
							InputMethodManager imm = (InputMethodManager) getActivity()
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									mMessageET.getWindowToken(), 0);
							imm.hideSoftInputFromWindow(
									mMessageTV.getWindowToken(), 0);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						mMessageLayout.setVisibility(View.GONE);
						mMessageTV.setVisibility(View.VISIBLE);
					}
				});

				// Mirrors each edit into the label, so the label already holds the text when the
				// layout listener folds the editor away without OK being pressed.
				mMessageET.addTextChangedListener(new TextWatcher() {

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						mMessageTV.setText(s);
					}
				});
			}
		});
		mRecentOrders = (RecentOrderContainer) mFooterView
				.findViewById(R.id.recent_orders_container);
		mRecentOrders.setVenueId(mVenueId);

		newGroupView = View.inflate(view.getContext(),
				R.layout.cart_footer_new_category, null);

		mList = (CartListView) mFragmentView.findViewById(android.R.id.list);
		mList.setVenueId(mVenueId);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mList.setChoiceMode(ListView.CHOICE_MODE_NONE);
		}

		mList.setNewGroup(newGroupView.findViewById(R.id.new_group));

		Button sendOrder = (Button) mFooterView.findViewById(R.id.send_order_btn);

		sendOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOrderConfirmationDialog();
			}
		});

		mTotalPrice = (TextView) mFooterView.findViewById(R.id.order_price);

		// The adapter must exist before setPrice and initLoader below: setPrice reads its count,
		// and onLoadFinished swaps the cursor into it.
		mAdapter = new CartAdapter(mVenueId, getActivity(), mList, mFooterView, newGroupView);
		mAdapter.setCallbacks(this);
		mRecentOrders.updateItems();

		mList.setAdapter(mAdapter);
		this.setPrice();
		getLoaderManager().initLoader(0, null, this);

		// Kept for the keyboard-height check in mOnLayoutListener.
		mActivityRootView = getActivity().getWindow().getDecorView()
				.findViewById(android.R.id.content);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removes the listener added in onResume so layout changes are not tracked while the
		// fragment is paused.
		getActivity()
				.getWindow()
				.getDecorView()
				.findViewById(android.R.id.content).getViewTreeObserver()
				.removeGlobalOnLayoutListener(mOnLayoutListener);
	}

	private void showOrderConfirmationDialog() {
		FirebaseAnalytics firebaseAnalytics = ValdaniaApplication.getInstance().getFirebaseAnalytics();
		Bundle fBundle = new Bundle();
		firebaseAnalytics.logEvent(FirebaseConstants.EVENT_ORDER_BTN, fBundle);

		VenuesCache venuesCache = VenuesCache.getInstance();
		// Contact data is required only when a check-in type exists and asks for it.
		boolean requiresContactData = venuesCache.getCheckInType() != null &&
				venuesCache.getCheckInType().getRequiresContactData();
		// A fast-food venue that needs contact data opens a full confirmation screen, with the
		// order bundle passed as extras. Every other case shows a dialog that collects name and
		// phone and then starts the order task directly.
		if (venuesCache.isVenueFastFoodType(mVenueId) && requiresContactData) {
			Bundle params = createOrderParams();
			if (params != null) {
				Intent intent = new Intent(getActivity(), OrderConfirmationActivity.class);
				intent.putExtras(params);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}
		} else {
			OrderConfirmationDialog confirmationDialog = new OrderConfirmationDialog(getActivity(), requiresContactData) {
				@Override
				protected void onOkClick(String name, String phone) {
					super.onOkClick(name, phone);
					Bundle params = createOrderParams();
					if (params != null) {
						params.putString("name", name);
						params.putString("phone", phone);
						startTask(params, true);
					}
				}
			};
			confirmationDialog.show();
		}
	}

	/**
	 * Builds the order task bundle (message type, message text, venue id) only when this venue is
	 * the checked-in one. Otherwise it shows a check-in reminder and returns null, and each caller
	 * checks for null before starting a task. The finish-order analytics event is logged in both
	 * cases.
	 */
	private Bundle createOrderParams() {
		FirebaseAnalytics firebaseAnalytics = ValdaniaApplication.getInstance().getFirebaseAnalytics();
		Bundle fBundle = new Bundle();
		firebaseAnalytics.logEvent(FirebaseConstants.EVENT_FINISH_ORDER, fBundle);
		Bundle params = null;
		if (getActivity() != null
				&& VenuesCache.getInstance().isThisVenueCheckedIn(mVenueId)) {
			params = new Bundle();
			// message type 4: send order
			params.putInt("msgType", ValdaniaMsgHandler.MSG_CREATE_ORDER);
			// The message is read from the footer label, which the editor keeps in sync.
			params.putString("message", mMessageTV.getText()
					.toString());
			params.putLong("venueId", mVenueId);
		} else {
			ThemedDialogFragment.createDialog(getActivity(),
					R.string.sorry, R.string.make_sure_checked_in, null);
		}
		return params;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the disabled-cart label and the price on each return, then starts watching
		// layout for the keyboard.
		this.setActiveOperationsLabel();
		this.calculatePrice();
		getActivity()
				.getWindow()
				.getDecorView()
				.findViewById(android.R.id.content).getViewTreeObserver()
				.addOnGlobalLayoutListener(mOnLayoutListener);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		getActivity().getContentResolver().unregisterContentObserver(mObserver);
	}

	/**
	 * Sets the label of the active operations depending on if the venue
	 * checked in is the same as the venue passed to the cart.
	 */
	private void setActiveOperationsLabel() {
		VenueWrapper venueWrapper = VenuesCache.getInstance()
				.getCachedValues().get(mVenueId);
		if (venueWrapper == null) {
			venueWrapper = new VenueWrapper(mVenueId);
		}

		boolean checkedIn = VenuesCache.getInstance().isCheckedIn() &&
				VenuesCache.getInstance().getSession().getVenueId().equals(mVenueId);
		if (!checkedIn
				|| (venueWrapper != null && venueWrapper.getVenueTO() != null && !VenuesCache.getInstance()
				.isCheckedVenueActiveActions())) {

			int bottomTransparentInPx = getResources().getDimensionPixelSize(
					R.dimen.bottom_transparent);
			mList.setPadding(0, 0, 0, bottomTransparentInPx);
			mActiveOperationsDisabledLabel.setVisibility(View.VISIBLE);
			mActiveOperationsDisabledLabel
					.setText((checkedIn) ? getString(R.string.disabled_items_to_cart)
							: getString(R.string.to_add_items_check_in));
		} else {
			mActiveOperationsDisabledLabel.setVisibility(View.GONE);
			mList.setPadding(0, 0, 0, 0);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri baseUri = ContentProviderDb.CONTENT_URI_GROUPS;
		// Selects groups whose name column equals the venue id, for example name=42, with no sort
		// order.
		return new CursorLoader(getActivity(), baseUri, GROUPS_SUMMARY_PROJECTION,
				"name=" + mVenueId, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The adapter takes the new cursor; onLoaderReset hands it null so it stops using the old
		// one.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}

	/**
	 * Passes the changed group id to the adapter, and does nothing before the view is created.
	 */
	public void notifyDataSetChanged(Long groupId) {
		if (mAdapter != null) {
			mAdapter.setChangedGroup(groupId);
		}
	}

	/**
	 * After check-out the recent orders reload, and the disabled label is checked again against
	 * the new session state.
	 */
	public void notifyCheckedOut() {
		if (mRecentOrders != null) {
			mRecentOrders.refreshItems();
		}
		this.setActiveOperationsLabel();
	}

	public RecentOrderContainer getRecentOrdersContainer() {
		return mRecentOrders;
	}

	@Override
	public void onVenueDetailsLoaded(VenueTO venueTO) {
		try {
			// Detail loads can finish after the fragment has gone; returning early avoids touching
			// its resources and views then.
			if (!this.isAdded() || this.isDetached()) {
				return;
			}
			this.setActiveOperationsLabel();
			VenuesCache venuesCache = VenuesCache.getInstance();
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}

			boolean enableItemChanges = venuesCache.isThisVenueCheckedIn(mVenueId) &&
					venuesCache.isCheckedVenueActiveActions();
			// check, enable or disable button
			if (!enableItemChanges
					|| (mAdapter == null) || (mAdapter.getCount() <= 2)) {
				mFooterView.findViewById(R.id.send_order_btn).setEnabled(
						false);
				mMessageTV.setVisibility(View.GONE);
			} else {
				mFooterView.findViewById(R.id.send_order_btn).setEnabled(
						true);
				mMessageTV.setVisibility(View.VISIBLE);
			}
			if (mRecentOrders != null) {
				mRecentOrders.refreshItems();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onMenuLoaded() {
		// The currency name becomes known only once the menu is cached, so the zero-price text is
		// rebuilt here before the adapter is told the menu has loaded.
		this.setPrice();

		if (mRecentOrders != null) {
			mRecentOrders.refreshItems();
		}

		if (mAdapter != null) {
			mAdapter.menuLoaded();
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * For the checked-in venue, the total comes from a task whose result lands in onPostExecute.
	 * Otherwise the label shows a zero total, with the currency name when it is known. Failures
	 * are printed and not rethrown.
	 */
	public void calculatePrice() {
		try {

			if (VenuesCache.getInstance().isThisVenueCheckedIn(mVenueId)) {
				Bundle params = new Bundle();
				params.putLong("venueId", mVenueId);
				// message type 1: calculate price
				params.putInt("msgType", ValdaniaMsgHandler.MSG_CALCULATE_PRICE);

				this.startTask(params, true);
			} else {
				String txt = "0";
				VenueWrapper venueWrapper = VenuesCache.getInstance()
						.getCachedValues().get(mVenueId);
				MenuTO menuTO = null;
				if (venueWrapper != null) {
					menuTO = venueWrapper.getMenuTO();
				}

				if (venueWrapper != null && menuTO != null) {
					txt += " "
							+ venueWrapper.getCurrency(menuTO.getCurrency())
							.getName();
				}
				mTotalPrice.setText(txt);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onPreExecute(int messageType, Bundle params) {
		super.onPreExecute(messageType, params);

		switch (messageType) {
			case ValdaniaMsgHandler.MSG_CREATE_ORDER:
				this.showProgressDialog(getActivity().getString(R.string.sending_order));
				break;

			case ValdaniaMsgHandler.MSG_CALCULATE_PRICE:
				mTotalPrice.setText(mTotalPrice.getContext().getString(R.string.calculating));
				mCallbacks.onPriceChanged(getString(R.string.calculating));
				break;
		}
	}

	@Override
	protected void onCancel(int messageType, Bundle params) {
		super.onCancel(messageType, params);

		switch (messageType) {
			case ValdaniaMsgHandler.MSG_CREATE_ORDER:
				this.hideProgressDialog();
				break;
		}
	}

	@Override
	protected void onPostExecute(int messageType, Bundle params, int errorCode) {
		super.onPostExecute(messageType, params, errorCode);

		switch (messageType) {
			case ValdaniaMsgHandler.MSG_CREATE_ORDER:
				this.hideProgressDialog();
				if (errorCode == ErrorCodes.OK) {
					ThemedDialogFragment.createDialog(getActivity(),
							R.string.thank_for_order,
							R.string.order_sent_will_be_delivered, null);

					OrderSendAdapterItem orderSendAdapterItem = (OrderSendAdapterItem) params.getSerializable("orderAdapterItem");
					mCallbacks.onOrderSent(orderSendAdapterItem);

					mMessageTV.setText("");
					mRecentOrders.updateItems();
				} else if (errorCode == ErrorCodes.CANCELED) {
					showInvalidItemsConfirmationDialog(params);
				} else if (errorCode == ErrorCodes.EMPTY) {
					ThemedDialogFragment.createDialog(getActivity(), R.string.title_order_empty,
							R.string.text_order_empty, null);
				} else {
					ThemedDialogFragment.createDialog(getActivity(), R.string.sorry,
							R.string.order_failed, null);
				}
				break;

			case ValdaniaMsgHandler.MSG_CALCULATE_PRICE:
				// A missing or empty price shows "0" when the adapter count is 2 and "X"
				// otherwise, followed by the currency name when it is cached. The activity title
				// falls back to the cart text.
				String price = params.getString("orderPrice");
				if (price == null || price.isEmpty()) {
					String txt = mAdapter.getCount() == 2 ? "0" : "X";
					VenueWrapper venueWrapper = VenuesCache.getInstance()
							.getCachedValues().get(mVenueId);
					MenuTO menuTO = null;
					if (venueWrapper != null) {
						menuTO = venueWrapper.getMenuTO();
					}

					if (venueWrapper != null && menuTO != null) {
						txt += " "
								+ venueWrapper.getCurrency(menuTO.getCurrency())
								.getName();
					}
					mTotalPrice.setText(txt);
					mCallbacks.onPriceChanged(getString(R.string.cart));
				}
				else {
					mTotalPrice.setText(price);
					mCallbacks.onPriceChanged(price);
				}
				break;
		}
	}

	/**
	 * Joins the names of the rejected menu item ids, so ids {5, 9} give "\nSoup, Tea\n\n", and
	 * formats them into the prompt. The venue is looked up by the venueId in the result bundle.
	 * Continue rebuilds the order bundle, attaches the same ids and starts the order task again.
	 */
	private void showInvalidItemsConfirmationDialog(Bundle params) {
		String itemsOut = "\n";
		long[] ids = params.getLongArray("ids");
		VenueWrapper venueWrapper = VenuesCache.getInstance()
				.getCachedValues().get(params.getLong("venueId", 0));
		if (venueWrapper != null && ids != null) {
			MenuWrapper menuWrapper = venueWrapper.getMenuWrapper();
			for (int i=0; ids != null && i < ids.length; i++) {
				itemsOut += menuWrapper.getMenuItem(ids[i]).getName() +
						(i == ids.length - 1 ? "\n\n" : ", ");
			}
		}

		String message = String.format(getString(R.string.text_order_wish_continue), itemsOut);

		ThemedDialogTwoButtonsFragment.createDialogTwoButtons(getActivity(),
				getString(R.string.title_invalid_order), message,
				new ThemedDialogFragment.Callbacks() {
					@Override
					public void onOkClick() { // Continue
						Bundle params = createOrderParams();
						if (params != null) {
							params.putLongArray("ids", ids);
							startTask(params, true);
						}
					}

					@Override
					public void onCloseClick() {
					}
				});
	}
}
