/*
 * Renders one row of the recent-order list: count, state label, name, optional description,
 * amount, unit price and line total, with a background chosen by the item's state. The container
 * calls setMenuItemId, then setState, then setMenuItem, and setMenuItem reads the stored state to
 * hide the total for rejected items. Tapping the row opens MenuItemDetailActivity with the item
 * serialized as JSON. When the user is checked in to this venue with active actions, a popup
 * offers to add the item to the cart.
 */
package com.valdania.b2c.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.valdania.R;
import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.database.ContentProviderDb;
import com.valdania.b2c.database.ContentProviderHelper;
import com.valdania.b2c.model.VenueWrapper;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.ui.venue.MenuItemDetailActivity;
import com.valdania.b2c.utils.FirebaseConstants;
import com.valdania.b2c.utils.TextViewUtils;
import com.valdania.to.client.v01.CodeBookTO;
import com.valdania.to.menu.v01.MenuItemTO;
import com.valdania.to.order.v01.OrderItemStateTypeTO;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * Recently ordered item. It is a part of {@code RecentOrderContainer} view.
 */
@SuppressLint("ViewConstructor")
public class RecentOrderItemView extends FrameLayout {

	/**
	 * Set by setState and read by setMenuItem to decide whether the line total is shown.
	 */
	private OrderItemStateTypeTO mItemState;
	/**
	 * Stays 0 until setMenuItemId is called; the popup's add-to-cart action and the container's
	 * refreshItems both look the item up by this id.
	 */
	private Long mMenuItemId = 0L;
	private Long mVenueId;

	private TextView mCount;
	private TextView mItemStateLabel;
	private TextView mName;
	private TextView mDescription;
	private PriceContainer mPriceContainer;
	private TextView mAmount;

	/** Reference to corresponding menu item */
	private MenuItemTO menuItemTO;

	/**
	 * The venue id is a constructor argument rather than an XML attribute, so the view can only be
	 * built in code, which is why the lint check is suppressed.
	 */
	public RecentOrderItemView(Context context, Long venueId) {
		super(context);

		inflate(context, R.layout.recent_order_item, this);

		this.mVenueId = venueId;

		// get all field views
		mCount = (TextView) findViewById(R.id.menu_item_cnt);
		mItemStateLabel = (TextView) findViewById(R.id.recent_order_item_state);
		mName = (TextView) findViewById(R.id.menu_item_name);
		mDescription = (TextView) findViewById(R.id.menu_item_desc);
		mPriceContainer = (PriceContainer) findViewById(R.id.price_container);
		mAmount = (TextView) findViewById(R.id.menu_item_amount);
		
		// The click does nothing until setMenuItem has stored a non-null item; the item travels as
		// Gson JSON together with the venue and item ids.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (menuItemTO != null) {
					Intent i = new Intent(getContext(), MenuItemDetailActivity.class);
					i.putExtra("json", new Gson().toJson(menuItemTO));
					i.putExtra("venueId", mVenueId);
					i.putExtra("id", menuItemTO.getId());
					getContext().startActivity(i);
					// The transition override needs an Activity; from any other context the
					// activity starts without it.
					if (getContext() instanceof Activity) {
						((Activity) getContext()).overridePendingTransition(R.anim.push_up_in, R.anim.zoom_out);
					}
				}
			}
		});
	}

	/**
	 * Fill the view with data
	 * 
	 * @param menuItemTO
	 */
	public void setMenuItem(MenuItemTO menuItemTO, int cnt) {
		// A null item leaves every field as it was, except the count, which is still set below
		// when cnt is positive.
		if (menuItemTO != null) {
			this.menuItemTO = menuItemTO;
			mName.setText(menuItemTO.getName());

			String desc = menuItemTO.getShortDescription();
			if (desc != null && !desc.contentEquals("")) {
				mDescription.setText(desc);
				mDescription.setVisibility(View.VISIBLE);
			}
			else {
				mDescription.setVisibility(GONE);
			}

			// Without a cached venue a fresh VenueWrapper is used, so the unit and currency
			// lookups still run and fall back to the raw codes when no name is found.
			VenueWrapper venueWrapper = VenuesCache.getInstance().getCachedValues().get(mVenueId);
			if (venueWrapper == null) {
				venueWrapper = new VenueWrapper(mVenueId);
			}
			
			DecimalFormat df = TextViewUtils.getDecimalFormatForPrice();
			
			// set up the amount of item
			BigDecimal amount = menuItemTO.getAmount();
			// Amounts that are missing, zero or negative hide the amount line; otherwise the
			// formatted amount is followed by the unit's codebook name or its raw code.
			if (amount != null && amount.doubleValue() > 0) {
				String text = df.format(amount) + " ";
				CodeBookTO measureUnit = venueWrapper.getMeasureUnit(menuItemTO.getMeasureUnits());
				text += measureUnit == null ? menuItemTO.getMeasureUnits() : measureUnit.getName();

				mAmount.setText(text);
				mAmount.findViewById(R.id.menu_item_amount).setVisibility(View.VISIBLE);
			}
			else {
				mAmount.findViewById(R.id.menu_item_amount).setVisibility(View.GONE);
			}
			
			// get the price
			String price = df.format(menuItemTO.getPrice()) + " ";
			CodeBookTO currency = venueWrapper.getCurrency(menuItemTO.getCurrency());
			price += currency == null ? menuItemTO.getCurrency() : currency.getName();
			mPriceContainer.getPriceField().setText(price);

			// total price
			if (cnt > 0) {
				if (OrderItemStateTypeTO.REJECTED.equals(mItemState)) {
					mPriceContainer.getPriceTotalField().setVisibility(GONE);
					mPriceContainer.getPriceTotalField().setText("");
				}
				else {
					mPriceContainer.getPriceTotalField().setVisibility(VISIBLE);
					String priceTotal = df.format(menuItemTO.getPrice().multiply(new BigDecimal(cnt))) + " ";
					priceTotal += currency == null ? menuItemTO.getCurrency() : currency.getName();
					mPriceContainer.getPriceTotalField().setText(" = " + priceTotal);
				}
			}

			// additional actions are available only if user is checked in to this venue
			final View contextMenu = findViewById(R.id.context_menu);
			// Re-checked on every setMenuItem call; INVISIBLE rather than GONE keeps the button's
			// space in the layout.
			if (VenuesCache.getInstance().isThisVenueCheckedIn(mVenueId) && VenuesCache.getInstance().isCheckedVenueActiveActions()) {
				contextMenu.setVisibility(VISIBLE);
				contextMenu.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						PopupMenu popup = new PopupMenu(getContext(), v);
						popup.setOnMenuItemClickListener(new OnPopupItemClickListener());
						popup.inflate(R.menu.message_popup);
						popup.show();
					}
				});
			}
			else {
				contextMenu.setVisibility(INVISIBLE);
			}
		}

		// The count renders as, for example, "3x"; it is never hidden here, so a reused row given
		// cnt of zero or less keeps its earlier count text.
		if (cnt > 0) {
			mCount.setVisibility(View.VISIBLE);
			mCount.setText(String.valueOf(cnt) + "x");
			mCount.findViewById(R.id.menu_item_cnt).setVisibility(View.VISIBLE);
		}
	}

	public Long getMenuItemId() {
		return this.mMenuItemId;
	}

	public void setMenuItemId(Long menuItemId) {
		this.mMenuItemId = menuItemId;
	}

	/**
	 * Each of the three known states sets its own background and label; any other value changes
	 * only mItemState.
	 */
	public void setState(OrderItemStateTypeTO state) {
		this.mItemState = state;
		if (OrderItemStateTypeTO.NEW.equals(state)) {
			setBackgroundResource(R.drawable.recent_unconf);
			mItemStateLabel.setText(R.string.unconfirmed);
		}
		if (OrderItemStateTypeTO.CONFIRMED.equals(state)) {
			setBackgroundResource(R.drawable.recent_conf);
			mItemStateLabel.setText(R.string.confirmed);
		}
		if (OrderItemStateTypeTO.REJECTED.equals(state)) {
			setBackgroundResource(R.drawable.recent_rejected);
			mItemStateLabel.setText(R.string.rejected);
		}
	}

	/**
	 * Listener to handle clicks on the popup menu items
	 */
	private class OnPopupItemClickListener implements PopupMenu.OnMenuItemClickListener {
		/**
		 * Only the add-to-cart entry acts: it adds this row's item id to the venue's order,
		 * notifies observers of CONTENT_URI_GROUPS, and logs an analytics event with an empty
		 * bundle. It returns false for every item.
		 */
		public boolean onMenuItemClick(MenuItem item) {
			switch (item.getItemId()) {
			case R.id.popup_add_to_cart:
				ContentProviderHelper.getInstance().addOrderItem(mVenueId, mMenuItemId);
				ValdaniaApplication.getInstance().getContentResolver().notifyChange(ContentProviderDb.CONTENT_URI_GROUPS, null);

				FirebaseAnalytics firebaseAnalytics = ValdaniaApplication.getInstance().getFirebaseAnalytics();
	            Bundle map = new Bundle();
	            firebaseAnalytics.logEvent(FirebaseConstants.EVENT_ADD_ITEM_BTN, map);
				break;
			default:
				break;
			}
			return false;
		}
	}
}
