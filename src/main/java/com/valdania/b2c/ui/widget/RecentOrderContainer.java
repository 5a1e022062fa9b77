/*
 * Shows a venue's most recent order as a list that the user can collapse or expand, under a header
 * that carries the order total and currency. Expanding starts an UpdateTask, which fetches the
 * order in the background and hands it to updateViews on the UI thread. updateViews reuses, adds
 * or trims child rows and fills them in three runs: unprocessed, then processed, then rejected.
 * mPriceTotal and mCurrency persist between calls, so the header can be rebuilt on a toggle or by
 * refreshItems without a reload. setVenueId must be called before updateItems, because the venue
 * id is unboxed into the request.
 */
package com.valdania.b2c.ui.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdania.R;
import com.valdania.b2c.api.ValdaniaMsgHandler;
import com.valdania.b2c.model.OrderWrapper;
import com.valdania.b2c.model.VenueWrapper;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.model.menu.MenuWrapper;
import com.valdania.b2c.utils.TextViewUtils;
import com.valdania.to.client.v01.CodeBookTO;
import com.valdania.to.menu.v01.MenuTO;
import com.valdania.to.order.v01.OrderItemStateTypeTO;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

public class RecentOrderContainer extends FrameLayout {

	/**
	 * Flipped only by the header click; updateViews and refreshItems branch on it to decide
	 * whether rows are filled and which header string is used.
	 */
	private boolean mIsExpanded = false;
	private LinearLayout mContainer;
	private View mProgress;
	private Long mVenueId;
	private TextView mHeader;
	/**
	 * Cached formatted total and currency name, reused whenever the header is rebuilt; both stay
	 * empty strings until updateViews or refreshItems first sets them.
	 */
	private String mPriceTotal = "";
	private String mCurrency = "";
	
	/**
	 * The most recently started load, kept so a header click or detaching from the window can
	 * cancel it.
	 */
	private UpdateTask updateTask;

	public RecentOrderContainer(Context context) {
		super(context);
		init(context);
	}

	public RecentOrderContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RecentOrderContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void setVenueId(Long venueId) {
		this.mVenueId = venueId;
	}

	/**
	 * Inflates the recent_orders layout into this frame and caches its child views; every
	 * constructor calls it.
	 */
	private void init(Context context) {
		inflate(context, R.layout.recent_orders, this);

		mProgress = findViewById(R.id.progress);
		mContainer = (LinearLayout) findViewById(R.id.recent_items_container);
		mHeader = (TextView) findViewById(R.id.recent_orders);

		// the header works as an expander only from API level 11
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Any running load is cancelled first, so an AsyncTask cancelled this way never
			// reaches onPostExecute and cannot refill rows after the state has flipped.
			mHeader.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (updateTask != null) {
						updateTask.cancel(true);
					}
					// Expanding starts a fresh load; collapsing removes every row and hides the
					// progress and empty label, so the next expansion rebuilds from nothing.
					mIsExpanded = !mIsExpanded;

					if (mIsExpanded) {
						updateItems();
					}
					else {
						mProgress.setVisibility(View.GONE);
						findViewById(R.id.recent_orders_empty).setVisibility(View.GONE);
						mContainer.removeAllViews();
						mContainer.setVisibility(View.GONE);
					}
					
					// The header text is built from the cached total and currency joined by a
					// space, so no reload is needed to switch between the show and hide strings.
					mHeader.setText(String.format(getContext().getString(mIsExpanded ? R.string.hide_recent_order : R.string.show_recent_order), mPriceTotal + " " + mCurrency));
					mHeader.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, mIsExpanded ? R.drawable.ic_navigation_collapse : R.drawable.ic_navigation_expand);
				}
			});
		}
		else {
			// Below that level the header gets no arrow and no click handler, so the list can
			// never be expanded there.
			mHeader.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}

	/**
	 * Replaces updateTask with a new task; from HONEYCOMB on it runs on the shared thread pool
	 * rather than the default serial executor, so it does not queue behind other AsyncTasks.
	 */
	public void updateItems() {
		Bundle params = new Bundle();
		params.putLong("venueId", mVenueId);
		params.putInt("msgType", ValdaniaMsgHandler.MSG_GET_ORDER_SUMMARY);

		updateTask = new UpdateTask(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			updateTask.execute();
		}
	}

	/**
	 * Runs on the UI thread with the loaded order, or null when there is none. The currency code
	 * is turned into a display name through the cached venue, and the raw code is used when no
	 * venue or codebook entry is found.
	 */
	public void updateViews(OrderWrapper order) {
		VenueWrapper venue = VenuesCache.getInstance().getCachedValues().get(mVenueId);
		
		if (order != null) {
			setVisibility(View.VISIBLE);
			
			DecimalFormat df = TextViewUtils.getDecimalFormatForPrice();
			mPriceTotal = df.format(order.getOrderTO().getOrderPrice().getPrice());
			CodeBookTO currency = null;
			if (venue != null) {
				currency = venue.getCurrency(order.getOrderTO().getOrderPrice().getCurrency());
			}
			mCurrency = currency == null ? order.getOrderTO().getOrderPrice().getCurrency() : currency.getName();

			if (mIsExpanded) {
				int itemsUnprocessedCnt = order.getUnprocessedIds().size();
				int itemsProcessedCnt = order.getProcessedIds().size();
				int itemsRejectedCnt = order.getRejectedIds().size();
				// Rows form one contiguous run: indices [0,u) unprocessed, [u,u+p) processed,
				// [u+p,total) rejected; for example u=2, p=1, r=1 gives four rows with the
				// rejected one at index 3.
				int itemsCnt = itemsProcessedCnt + itemsUnprocessedCnt + itemsRejectedCnt;
				findViewById(R.id.recent_orders_empty).setVisibility(itemsCnt > 0 ? View.GONE : View.VISIBLE);
				
				// reduction of number of items in the view
				if (mContainer.getChildCount() > itemsCnt) {
					// Surplus rows are cut from the end so reused rows keep their positions; for
					// example 6 children and 4 items remove 2 views starting at index 4.
					mContainer.removeViews(itemsCnt, mContainer.getChildCount() - itemsCnt);
				}
				// add new items to the view
				else {
					// Only the missing rows are created; rows that already exist are refilled
					// below rather than rebuilt.
					for (int i = mContainer.getChildCount(); i < itemsCnt; i++) {
						mContainer.addView(new RecentOrderItemView(getContext(), mVenueId));
					}
				}
				mHeader.setText(String.format(getContext().getString(R.string.hide_recent_order), mPriceTotal + " " + mCurrency));

				MenuWrapper menu = null;
				if (venue != null) {
					menu = venue.getMenuWrapper();
				}
				else {
					// Without a cached venue, a MenuWrapper with a null menu for this venue id is
					// built so the lookups below still have an object to call.
					menu = new MenuWrapper(null, getVenueId());
				}

				// set items unconfirmed
				Long[] unprocessedIds = order.getUnprocessedIds().toArray(new Long[itemsUnprocessedCnt]);
				// setMenuItemId and setState must come before setMenuItem, because setMenuItem
				// reads the stored state to decide whether to show the line total.
				for (int i = 0; i < itemsUnprocessedCnt; i++) {
					RecentOrderItemView item = (RecentOrderItemView) mContainer.getChildAt(i);
					Long itemId = unprocessedIds[i];
					item.setMenuItemId(itemId);
					item.setState(OrderItemStateTypeTO.NEW);
					item.setMenuItem(menu.getMenuItem(itemId), order.getCountOfUnprocessedItem(itemId));
				}

				// set items confirmed
				Long[] processedIds = order.getProcessedIds().toArray(new Long[itemsProcessedCnt]);
				for (int i = 0; i < itemsProcessedCnt; i++) {
					// Offset by the unprocessed count, so confirmed rows follow the unconfirmed
					// ones.
					RecentOrderItemView item = (RecentOrderItemView) mContainer.getChildAt(i + itemsUnprocessedCnt);
					Long itemId = processedIds[i];
					item.setMenuItemId(itemId);
					item.setState(OrderItemStateTypeTO.CONFIRMED);
					item.setMenuItem(menu.getMenuItem(itemId), order.getCountOfProcessedItem(itemId));
				}

				// set items rejected
				Long[] rejectedIds = order.getRejectedIds().toArray(new Long[itemsRejectedCnt]);
				for (int i = 0; i < itemsRejectedCnt; i++) {
					// Offset by both earlier counts, so rejected rows come last.
					RecentOrderItemView item = (RecentOrderItemView) mContainer.getChildAt(i + itemsUnprocessedCnt + itemsProcessedCnt);
					Long itemId = rejectedIds[i];
					item.setMenuItemId(itemId);
					item.setState(OrderItemStateTypeTO.REJECTED);
					item.setMenuItem(menu.getMenuItem(itemId), order.getCountOfRejectedItem(itemId));
				}

				mContainer.setVisibility(View.VISIBLE);
			}
			else {
				// When collapsed only the header changes; the rows were already removed by the
				// click handler.
				findViewById(R.id.recent_orders_empty).setVisibility(View.GONE);
				mHeader.setText(String.format(getContext().getString(R.string.show_recent_order), mPriceTotal + " " + mCurrency));
			}
		}
		else {
			// there is no recent order; use price = 0
			MenuTO menu = null;
			if (venue != null) {
				menu = venue.getMenuTO();
			}
			// With no order the total shows as "0". The currency comes from the venue's menu when
			// both are cached, otherwise the previous mCurrency is kept. The view's own visibility
			// is left unchanged here.
			mPriceTotal = "0";
			findViewById(R.id.recent_orders_empty).setVisibility(mIsExpanded ? View.VISIBLE : View.GONE);
			if (venue != null && menu != null) {
				mCurrency = venue.getCurrency(menu.getCurrency()).getName();
			}
			mHeader.setText(String.format(getContext().getString(mIsExpanded ? R.string.hide_recent_order : R.string.show_recent_order), mPriceTotal + " " + mCurrency));
		}
	}

	/**
	 * Rebuilds the header and the existing rows from the current venue cache without a network
	 * load. Passing -1 as the count makes setMenuItem leave each row's count and line total as
	 * they were.
	 */
	public void refreshItems() {
		VenueWrapper venue = VenuesCache.getInstance().getCachedValues().get(mVenueId);
		MenuTO menu = null;
		if (venue != null) {
			menu = venue.getMenuTO();
		}
		if (venue != null && menu != null) {
			mCurrency = venue.getCurrency(menu.getCurrency()).getName();
		}
		mHeader.setText(String.format(getContext().getString(mIsExpanded ? R.string.hide_recent_order : R.string.show_recent_order), mPriceTotal + " " + mCurrency));

		if (mIsExpanded) {
			MenuWrapper menuWrapper = venue != null ? venue.getMenuWrapper() : new MenuWrapper(null, getVenueId());
			for (int i = 0; i < mContainer.getChildCount(); i++) {
				RecentOrderItemView item = (RecentOrderItemView) mContainer.getChildAt(i);
				Long itemId = item.getMenuItemId();
				item.setMenuItem(menuWrapper.getMenuItem(itemId), -1);
			}
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Cancelling here stops a pending result from being delivered to a view that is no longer
		// attached.
		super.onDetachedFromWindow();
		if (updateTask != null) {
			updateTask.cancel(true);
		}
	}

	public boolean isExpanded() {
		return mIsExpanded;
	}
	
	public LinearLayout getContainer() {
		return mContainer;
	}
	
	public View getProgress() {
		return mProgress;
	}
	
	public long getVenueId() {
		// Unboxes mVenueId, so calling this before setVenueId throws a NullPointerException.
		return mVenueId;
	}
	
	/**
	 * AsyncTask which loads the recent order for the venue
	 */
	private static class UpdateTask extends AsyncTask<Void, Void, OrderWrapper> {

		/** Reference to the parent view */
		private WeakReference<RecentOrderContainer> parentReferences;

		/**
		 * The weak reference means a pending task does not keep the view alive; every callback
		 * checks it for null.
		 */
		public UpdateTask(RecentOrderContainer parent) {
			this.parentReferences = new WeakReference<RecentOrderContainer>(parent);
		}

		/**
		 * Runs on the UI thread; when expanded, it hides the rows and shows the progress view
		 * until onPostExecute hides it again.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (parentReferences.get() != null) {
				RecentOrderContainer parent = parentReferences.get();
				if (parent.isExpanded()) {
					parent.getContainer().setVisibility(View.GONE);
					parent.getProgress().setVisibility(View.VISIBLE);
				}
			}
		}

		/**
		 * Runs off the UI thread and sends the order-summary request through ValdaniaMsgHandler
		 * synchronously, reading the "orderWrapper" entry from the reply. It returns null if the
		 * view has already been collected.
		 */
		@Override
		protected OrderWrapper doInBackground(Void... params) {
			OrderWrapper orderWrapper = null;
			if (parentReferences.get() != null) {
				RecentOrderContainer parent = parentReferences.get();

				Bundle message = new Bundle();
				message.putLong("venueId", parent.getVenueId());
				message.putInt("msgType", ValdaniaMsgHandler.MSG_GET_ORDER_SUMMARY);

				orderWrapper = (OrderWrapper) new ValdaniaMsgHandler().handleMsg(message).getSerializable("orderWrapper");
			}
			return orderWrapper;
		}

		/**
		 * Not called once the task is cancelled. The result, possibly null, goes to updateViews,
		 * and any exception thrown while filling the views is printed rather than propagated.
		 */
		@Override
		protected void onPostExecute(OrderWrapper result) {
			super.onPostExecute(result);
			try {
				if (parentReferences.get() != null) {
					RecentOrderContainer parent = parentReferences.get();
					parent.updateViews(result);
					parent.getProgress().setVisibility(View.GONE);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
