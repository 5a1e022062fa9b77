/*
 * Turns an order into a fixed snapshot for a message list row. The constructor reads the order
 * wrapper once and builds the sender label, the formatted price and one count entry per item. The
 * getters only return those stored values. ViewHolder looks up a row's child views a single time.
 */
package com.valdania.b2c.model.messages;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdania.R;
import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.model.OrderWrapper;
import com.valdania.b2c.model.SimpleOrderItem;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.utils.TextViewUtils;
import com.valdania.to.client.v01.ClientTO;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.LinkedList;

/**
 * Container for order to be sent
 *
 */
public class OrderSendAdapterItem extends AdapterItem implements Serializable {
 
	private String mFrom = "";
	private String mTotalPrice = "";
	private String mCurrency;
	private LinkedList<SimpleOrderItem> mItems;
	private String mOrderId;
	private String mComment;

	public static class ViewHolder {
		public TextView orderId;
		public TextView messageDate;
		public TextView messageFrom;
		public TextView orderPrice;
		public LinearLayout container; //for order items
		public View menuIcon;
		public View commentContainer;
		public TextView comment;
		
		public ViewHolder(View v) {
			orderId = (TextView) v.findViewById(R.id.order_id);
			messageDate = (TextView) v.findViewById(R.id.message_date);
			messageFrom = (TextView) v.findViewById(R.id.message_from);
			orderPrice = (TextView) v.findViewById(R.id.order_price);		
			container = (LinearLayout) v.findViewById(R.id.order_send_content);
			menuIcon = v.findViewById(R.id.message_menu_icon);
			commentContainer = v.findViewById(R.id.comment);
			comment = (TextView) v.findViewById(R.id.comment_text);
			// Keeping the holder in the view's tag lets a reused row get it back with getTag
			// instead of repeating every findViewById.
			v.setTag(this);
		}
	}

	public OrderSendAdapterItem(OrderWrapper orderWrapper) {	
		super();
		mCurrency = orderWrapper.getOrderTO().getOrderPrice().getCurrency(); 
		mItems = new LinkedList<SimpleOrderItem>();
		mComment  = orderWrapper.getOrderTO().getMessageClient();
		// The date field is inherited from AdapterItem, since this class does not declare it.
		date  = orderWrapper.getOrderTO().getCreatedTime();
		
		// The sender label is the client's nickname, else the first name when the nickname is null
		// or empty. If no client is cached or the first name is null, it becomes the guest string
		// plus a hashed session id. An empty first name is kept as it is.
		mFrom = null;
		if (VenuesCache.getInstance().getClient() != null) {
			ClientTO client = VenuesCache.getInstance().getClient();
			mFrom = client.getNickname();
			if (mFrom == null || mFrom.contentEquals("")) {
				mFrom = client.getFirstName();
			}
		}
		if (mFrom == null) {
			mFrom = ValdaniaApplication.getInstance().getString(R.string.guest) + " " + TextViewUtils.getClientHashedId(orderWrapper.getOrderTO().getClientSessionId());
		}
		// Example: sender "Ana" with evidence number "42" becomes "Ana | 42". A null or empty
		// evidence number leaves the label unchanged.
		if (orderWrapper.getOrderTO().getEvidenceNumber() != null && !orderWrapper.getOrderTO().getEvidenceNumber().isEmpty()) {
			mFrom = mFrom + " | " + orderWrapper.getOrderTO().getEvidenceNumber(); 
		}
		// Unlike the sender label, the order id keeps the evidence number even when it is null or
		// empty.
		mOrderId = orderWrapper.getOrderTO().getEvidenceNumber();
		
		DecimalFormat df = TextViewUtils.getDecimalFormatForPrice();
		mTotalPrice = df.format(orderWrapper.getOrderTO().getOrderPrice().getPrice()) + " ";
		
		for (Long id : orderWrapper.getAllItemsIds()) {
			SimpleOrderItem item = new SimpleOrderItem();
			// Each id's count sums processed, unprocessed and rejected units, so 2 + 1 + 1 gives
			// 4.
			item.setCnt(orderWrapper.getCountOfProcessedItem(id) + orderWrapper.getCountOfUnprocessedItem(id) + orderWrapper.getCountOfRejectedItem(id));
			item.setMenuItemId(id);

			mItems.add(item);
		}
			
	}
	
	public String getFrom() {
		return mFrom;
	}
	
	public String getTotalPrice() {
		return mTotalPrice;
	}


	public LinkedList<SimpleOrderItem> getItems() {
		return mItems;
	}

	public String getCurrency() {
		return mCurrency;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getComment() {
		return mComment;
	}


}
