/*
 * Displays a venue's chat as a list of messages, sent and received orders, and dividers, all held
 * in one ordered list of items. getItemViewType sorts each item into one of five row kinds, and
 * getView builds or reuses the layout for that kind and fills it. Order rows read prices, names
 * and currency names from the cached venue for the intent's venue id. Resending a failed message
 * hands the work back to the owning fragment. Re-adding a sent order's items to the cart runs on a
 * background task. Callers add or swap items and must then call one of the notify methods so the
 * list redraws.
 */
package com.valdania.b2c.ui.venue;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valdania.R;
import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.api.ValdaniaMsgHandler;
import com.valdania.b2c.database.ContentProviderDb;
import com.valdania.b2c.database.ContentProviderHelper;
import com.valdania.b2c.model.SimpleOrderItem;
import com.valdania.b2c.model.VenueWrapper;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.model.messages.AdapterItem;
import com.valdania.b2c.model.messages.MessageAdapterItem;
import com.valdania.b2c.model.messages.OrderReceivedAdapterItem;
import com.valdania.b2c.model.messages.OrderSendAdapterItem;
import com.valdania.b2c.ui.dialog.ThemedDialogFragment;
import com.valdania.b2c.utils.TextViewUtils;
import com.valdania.to.client.v01.ClientTO;
import com.valdania.to.client.v01.CodeBookTO;
import com.valdania.to.menu.v01.MenuItemTO;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;

public class MessagesAdapter extends BaseAdapter {

    /**
     * The live backing list; getItems and swapData expose or replace it, so its order is the
     * on-screen order.
     */
    ArrayList<AdapterItem> mItems = new ArrayList<AdapterItem>();

    FragmentActivity mActivity;
    /**
     * Held weakly, so the adapter does not keep the fragment from being collected; the resend path
     * checks for null before use.
     */
    private final WeakReference<VenueMessagesFragment> mFragmentReference;
    ListView mList;
    Long mVenueId;

    /**
     * The five values must stay within 0..4, because getViewTypeCount returns 5 and the list
     * recycles views per type index.
     */
    private static final int VIEW_TYPE_MSG_CLIENT = 0;
    private static final int VIEW_TYPE_MSG_SERVER = 1;
    private static final int VIEW_TYPE_DIVIDER = 2;
    private static final int VIEW_TYPE_ORDER_SEND = 3;
    private static final int VIEW_TYPE_ORDER_RECEIVED = 4;

    public MessagesAdapter(FragmentActivity activity,
                           ListView list, VenueMessagesFragment fragment) {
        mActivity = activity;
        mList = list;
        // A missing "venueId" extra yields 0, and every cache lookup then uses that id.
        mVenueId = mActivity.getIntent().getLongExtra("venueId", 0);
        mFragmentReference = new WeakReference<VenueMessagesFragment>(fragment);

        menuLoaded();
    }

    /**
     * Only triggers a redraw from the current items; it is also called once from the constructor.
     */
    public void menuLoaded() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public int getViewTypeCount() {
        return 5;
    }

    @Override
    public int getItemViewType(int position) {

        // Order types are tested before the message type, and any other item falls through to the
        // divider row. So an item that is none of these is drawn as a divider using its text.
        AdapterItem item;

        item = mItems.get(position);
        if (item instanceof OrderReceivedAdapterItem) {
            return VIEW_TYPE_ORDER_RECEIVED;
        } else if (item instanceof OrderSendAdapterItem) {
            return VIEW_TYPE_ORDER_SEND;
        }

        if (item instanceof MessageAdapterItem) {
            if (((MessageAdapterItem) item).isClient()) {
                return VIEW_TYPE_MSG_CLIENT;
            } else
                return VIEW_TYPE_MSG_SERVER;
        }

        return VIEW_TYPE_DIVIDER;
    }

    @Override
    public AdapterItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final AdapterItem item = mItems.get(position);

        // The date pattern comes from a string resource, and a new formatter is built on every row
        // bind.
        SimpleDateFormat sdf = new SimpleDateFormat(mActivity.getString(R.string.date_format));

        DecimalFormat df = TextViewUtils.getDecimalFormatForPrice();
        switch (getItemViewType(position)) {

            // There is deliberately no break here: a server message inflates the received layout
            // and then falls into the client case. Because convertView is already non-null by
            // then, the sent layout is skipped. Both message kinds share the same text, date and
            // sender binding.
            case VIEW_TYPE_MSG_SERVER:
                if (convertView == null) {
                    convertView = View.inflate(mActivity, R.layout.message_rec, null);
                }

            case VIEW_TYPE_MSG_CLIENT:

                if (convertView == null) {
                    convertView = View.inflate(mActivity, R.layout.message_send, null);
                }

                ((TextView) convertView.findViewById(R.id.message_text)).setText(mItems.get(position).getText());
                if (item.getDate() != null)
                    ((TextView) convertView.findViewById(R.id.message_date)).setText(sdf.format(mItems.get(position).getDate()));
                if (((MessageAdapterItem) item).getFrom() != null)
                    ((TextView) convertView.findViewById(R.id.message_from)).setText(((MessageAdapterItem) item).getFrom());

                // Only client messages show a state icon. Unprocessed messages show the sending
                // icon. Processed messages show failed or success, and only failed ones get the
                // long-press resend menu.
                if (getItemViewType(position) == VIEW_TYPE_MSG_CLIENT) {

                    // a recycled view must not keep the resend listener of another message
                    convertView.setOnLongClickListener(null);

                    int iconRes = R.drawable.ic_message_sending;
                    if (!((MessageAdapterItem) item).isProcessed()) {
                        iconRes = R.drawable.ic_message_sending;
                    } else {
                        iconRes = ((MessageAdapterItem) item).isSendingFailed() ? R.drawable.ic_message_failed : R.drawable.ic_message_success;

                        // saved but failed
                        if (((MessageAdapterItem) item).isSendingFailed()) {
                            convertView.setOnLongClickListener(new OnMessageLongClick((MessageAdapterItem) item));
                        }
                    }

                    ((ImageView) convertView.findViewById(R.id.message_state_icon)).setImageResource(iconRes);

                }

                break;

            case VIEW_TYPE_ORDER_SEND:
                // On reuse, the holder is read back from the view's tag, so recycled views of this
                // type must carry it there.
                OrderSendAdapterItem.ViewHolder orderSendViewHolder;
                if (convertView == null) {
                    convertView = View.inflate(mActivity, R.layout.order_sent, null);
                    orderSendViewHolder = new OrderSendAdapterItem.ViewHolder(convertView);

                } else {
                    orderSendViewHolder = (OrderSendAdapterItem.ViewHolder) convertView.getTag();
                }

                final OrderSendAdapterItem send = (OrderSendAdapterItem) item;
                String orderIdFormatted = mActivity.getString(R.string.order_id);
                // A null order id is formatted as an empty string instead of the text "null".
                orderIdFormatted = String.format(orderIdFormatted, send.getOrderId() == null ? "" : send.getOrderId());
                orderSendViewHolder.orderId.setText(orderIdFormatted);

                VenueWrapper wrapper = null;
                CodeBookTO currency = null;
                // The wrapper can be absent from the cache. Then currency stays null, and the raw
                // currency value from the order is shown instead of a name.
                wrapper = VenuesCache.getInstance().getCachedValues().get(mVenueId);
                if (wrapper != null)
                    currency = wrapper.getCurrency(send.getCurrency());

                if (item.getDate() != null)
                    orderSendViewHolder.messageDate.setText(sdf.format(mItems.get(position).getDate()));
                if (send.getFrom() != null)
                    orderSendViewHolder.messageFrom.setText(send.getFrom());

                if (send.getComment() != null && !send.getComment().isEmpty()) {

                    orderSendViewHolder.commentContainer.setVisibility(View.VISIBLE);
                    orderSendViewHolder.comment.setText(send.getComment());

                } else {
                    // Both branches set visibility, because a recycled row may still show the
                    // comment of an earlier order.
                    orderSendViewHolder.commentContainer.setVisibility(View.GONE);
                }

                orderSendViewHolder.orderPrice.setText(send.getTotalPrice() + (currency == null ? send.getCurrency() : currency.getName()));

                LinearLayout itemsContainer = orderSendViewHolder.container;
                // Clearing first stops a recycled container from keeping item rows from the
                // previous order.
                itemsContainer.removeAllViews();
                for (SimpleOrderItem simpleOrderItem : send.getItems()) {
                    View orderItem = View.inflate(mActivity, R.layout.order_sent_item, null);
                    ((TextView) orderItem.findViewById(R.id.order_item_cnt)).setText(String.valueOf(simpleOrderItem.getCnt()) + "x");

                    if (wrapper != null) {
                        MenuItemTO menuItemTO = wrapper.getMenuWrapper().getMenuItem(simpleOrderItem.getMenuItemId());
                        if (menuItemTO != null) {
                            // The row price is the menu's unit price times the count, e.g. 2.50 ×
                            // 3 = 7.50, formatted with the shared price format. Items missing from
                            // the cached menu show only their count.
                            String price = df.format(menuItemTO.getPrice().multiply(new BigDecimal(simpleOrderItem.getCnt())));

                            ((TextView) orderItem.findViewById(R.id.order_item_price)).setText(price + " " + (currency == null ? send.getCurrency() : currency.getName()));

                            ((TextView) orderItem.findViewById(R.id.order_item_name)).setText(menuItemTO.getName());
                        }
                    }
                    itemsContainer.addView(orderItem);
                }


                View menuIcon = orderSendViewHolder.menuIcon;

                // The popup for re-adding items is offered only while checked in to this venue,
                // with its venue data cached and active actions enabled. INVISIBLE rather than
                // GONE keeps the icon's space in the layout.
                if (VenuesCache.getInstance().isThisVenueCheckedIn(mVenueId) && wrapper != null && wrapper.getVenueTO() != null && VenuesCache.getInstance().isCheckedVenueActiveActions()) {
                    menuIcon.setVisibility(View.VISIBLE);
                    menuIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PopupMenu popup = new PopupMenu(mActivity, v);

                            // The listener gets the order's item list itself, so it reads the
                            // items as they are when the menu is clicked.
                            popup.setOnMenuItemClickListener(new OnPopupItemClickListener(send.getItems()));
                            popup.inflate(R.menu.message_popup);
                            popup.show();
                        }
                    });
                } else {
                    menuIcon.setVisibility(View.INVISIBLE);
                }
                break;

            case VIEW_TYPE_ORDER_RECEIVED:
                OrderReceivedAdapterItem.ViewHolder orderReceivedViewHolder;
                if (convertView == null) {
                    convertView = View.inflate(mActivity, R.layout.order_rec, null);
                    orderReceivedViewHolder = new OrderReceivedAdapterItem.ViewHolder(convertView);
                } else {
                    orderReceivedViewHolder = (OrderReceivedAdapterItem.ViewHolder) convertView.getTag();
                }

                final OrderReceivedAdapterItem received = (OrderReceivedAdapterItem) item;
                // Both values are reset, because these variables are shared with the sent-order
                // case within the same switch.
                wrapper = null;
                currency = null;
                wrapper = VenuesCache.getInstance().getCachedValues().get(mVenueId);

                // Both widths are set explicitly, because a recycled row may carry the width of an
                // earlier order. The cast requires the wrapper view to sit inside a FrameLayout.
                if (received.isShouldStretch()){
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) convertView.findViewById(R.id.wrapper).getLayoutParams();
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                }else {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) convertView.findViewById(R.id.wrapper).getLayoutParams();
                    lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                if (wrapper != null)
                    currency = wrapper.getCurrency(received.getCurrency());


                if (item.getDate() != null)
                    orderReceivedViewHolder.messageDate.setText(sdf.format(mItems.get(position).getDate()));
                if (received.getFrom() != null)
                    orderReceivedViewHolder.messageFrom.setText(received.getFrom());

                orderReceivedViewHolder.orderReceived.setText(item.getText());

                // The estimated delivery row shows only for a non-simple order with a non-empty
                // value.
                if (received.getEstimatedDelivery() != null && !received.getEstimatedDelivery().contentEquals("") && !received.isSimple()) {
                    orderReceivedViewHolder.estimatedDeliveryRow.setVisibility(View.VISIBLE);
                    orderReceivedViewHolder.estimatedDelivery.setText(received.getEstimatedDelivery());
                } else {
                    orderReceivedViewHolder.estimatedDeliveryRow.setVisibility(View.GONE);
                }

                orderReceivedViewHolder.orderPrice.setText(received.getTotalPrice() + (currency == null ? received.getCurrency() : currency.getName()));

                // The rejected marker shows only when the order has items and is not simple;
                // simple orders also skip the item rows below.
                orderReceivedViewHolder.orderRejected.setVisibility(received.getItems().size() > 0 && !received.isSimple() ? View.VISIBLE : View.GONE);


                if (received.getComment() != null && !received.getComment().isEmpty()) {

                    orderReceivedViewHolder.commentContainer.setVisibility(View.VISIBLE);
                    orderReceivedViewHolder.comment.setText(received.getComment());

                } else {
                    orderReceivedViewHolder.commentContainer.setVisibility(View.GONE);
                }

                LinearLayout linearLayout = orderReceivedViewHolder.container;
                linearLayout.removeAllViews();

                if (!received.isSimple()) {
                    for (SimpleOrderItem simpleOrderItem : received.getItems()) {
                        // Without a cached venue a row shows only its count, as a sent order's row does.
                        MenuItemTO menuItemTO = wrapper == null ? null : wrapper.getMenuWrapper().getMenuItem(simpleOrderItem.getMenuItemId());

                        View orderItem = View.inflate(mActivity, R.layout.order_rec_item, null);
                        ((TextView) orderItem.findViewById(R.id.order_item_cnt)).setText(String.valueOf(simpleOrderItem.getCnt()) + "x");


                        if (menuItemTO != null) {
                            String price = df.format(menuItemTO.getPrice().multiply(new BigDecimal(simpleOrderItem.getCnt())));

                            ((TextView) orderItem.findViewById(R.id.order_item_price)).setText(price + " " + (currency == null ? received.getCurrency() : currency.getName()));

                            ((TextView) orderItem.findViewById(R.id.order_item_name)).setText(menuItemTO.getName());
                        }
                        linearLayout.addView(orderItem);
                    }
                }


                break;
            case VIEW_TYPE_DIVIDER:
                if (convertView == null) {
                    convertView = View.inflate(mActivity, R.layout.messages_divider, null);
                }
                ((TextView) convertView.findViewById(R.id.messages_divider_text)).setText(item.getText());
                break;
        }

        return convertView;
    }

    private class OnPopupItemClickListener implements PopupMenu.OnMenuItemClickListener {

        /**
         * The same list object as the order's, passed in when the popup was opened.
         */
        LinkedList<SimpleOrderItem> items;

        public OnPopupItemClickListener(LinkedList<SimpleOrderItem> items) {
            this.items = items;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {

            switch (item.getItemId()) {
                case R.id.popup_add_to_cart:

                    // The dialog cannot be cancelled, which blocks input until onPostExecute
                    // dismisses it.
                    final ProgressDialog pd = new ProgressDialog(mActivity);
                    pd.setCancelable(false);
                    pd.setCanceledOnTouchOutside(false);
                    pd.show();
                    pd.setContentView(R.layout.progressdialog);

                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {


                        @Override
                        protected Void doInBackground(Void... params) {

                            // Each item is added once per unit of its count: a count of 3 makes
                            // three addOrderItem calls with the same menu item id.
                            for (SimpleOrderItem orderItem : items) {
                                for (int i = 0; i < orderItem.getCnt(); i++) {

                                    ContentProviderHelper.getInstance().addOrderItem(mVenueId, orderItem.getMenuItemId());
                                }
                            }
                            // The groups URI is notified only once, after all inserts.
                            mActivity.getContentResolver().notifyChange(ContentProviderDb.CONTENT_URI_GROUPS, null);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void _void) {
                            super.onPostExecute(_void);
                            // Any exception from dismiss is caught and printed, so it does not
                            // propagate from the UI callback.
                            try {
                                pd.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    };
                    // From Honeycomb on, the thread pool executor is requested explicitly. The
                    // plain execute call would run tasks one at a time on a single background
                    // thread.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        task.execute();
                    }

                    break;

                default:
                    break;
            }

            // Returns false for both the cart action and any other menu id.
            return false;


        }
    }

    /**
     * Builds a local chat entry stamped with the current time and appends it without notifying.
     * The caller keeps the returned item to track its send state.
     */
    public MessageAdapterItem addMessage(String text) {

        MessageAdapterItem item = new MessageAdapterItem();
        item.setDate(Calendar.getInstance().getTime());

        String name = null;
        ClientTO client = null;
        // The sender name is the client's nickname, or the first name when the nickname is null or
        // empty.
        if (VenuesCache.getInstance().getClient() != null) {
            client = VenuesCache.getInstance().getClient();
            name = client.getNickname();
            if (name == null || name.contentEquals(""))
                name = client.getFirstName();
        }
        // With no usable name, the guest label is used. When checked in, a hashed session id is
        // appended; when not, the label gets a trailing space. If that fails, the plain guest
        // label is used.
        if (name == null) {
            try {
                name = ValdaniaApplication.getInstance().getString(R.string.guest)
                        + " " + (VenuesCache.getInstance().isCheckedIn() ? TextViewUtils.getClientHashedId((VenuesCache.getInstance().getSession().getId())) : "");
            } catch (Exception e) {
                e.printStackTrace();
                name = ValdaniaApplication.getInstance().getString(R.string.guest);
            }
        }

        item.setFrom(name);
        item.setText(text);
        mItems.add(item);


        return item;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * True sets ALWAYS_SCROLL, which moves the list to the end on this change. False sets NORMAL,
     * which scrolls only when the last row is already visible. The mode stays set for later
     * changes too.
     */
    public void notifyDataSetChanged(boolean sync) {
        if (sync)
            mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        else
            mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        super.notifyDataSetChanged();
    }

    public void addItemEnd(AdapterItem item) {
        mItems.add(item);
    }

    public void addItemStart(AdapterItem item) {
        // Prepends at index 0, shifting every existing position by one.
        mItems.add(0, item);
    }

    public ArrayList<AdapterItem> getItems() {
        return mItems;
    }

    /**
     * Appends to the incoming list every current message that failed or is still unprocessed, so
     * pending messages survive a reload, then adopts that list. It modifies the caller's list and
     * does not notify.
     */
    public void swapData(ArrayList<AdapterItem> items) {
        for (AdapterItem i : mItems) {

            if (i instanceof MessageAdapterItem) {
                if (((MessageAdapterItem) i).isSendingFailed() || !((MessageAdapterItem) i).isProcessed()) {
                    items.add(i);
                }

            }
        }
        mItems = items;
    }



    /**
     * Attached only to client messages that were processed and failed sending. It offers a resend
     * menu bound to that one message.
     */
    private class OnMessageLongClick implements View.OnLongClickListener {

        private MessageAdapterItem item;

        public OnMessageLongClick(MessageAdapterItem item) {
            this.item = item;
        }

        @Override
        public boolean onLongClick(View v) {

            PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    int id = item.getItemId();
                    try {
                        switch (id) {
                            case R.id.action_send:
                                String msg = OnMessageLongClick.this.item.getText();
                                // Empty text does nothing. A null text here would throw and be
                                // caught and printed below.
                                if (!msg.isEmpty()) {
                                    if (VenuesCache.getInstance().isThisVenueCheckedIn(mVenueId)) {
                                        // Clearing both flags puts the message back to the sending
                                        // icon before the task starts.
                                        OnMessageLongClick.this.item.setProcessed(false);
                                        OnMessageLongClick.this.item.setIsSendingFailed(false);
                                        MessagesAdapter.this.notifyDataSetChanged();

                                        Bundle params = new Bundle();
                                        params.putString("message", msg);
                                        // The item itself is passed with the text, so the
                                        // fragment's task can update this same entry's state.
                                        params.putSerializable("adapterItem", OnMessageLongClick.this.item);
                                        params.putInt("msgType", ValdaniaMsgHandler.MSG_CREATE_MESSAGE);

                                        // The resend is silently dropped if the fragment has
                                        // already been collected.
                                        if (mFragmentReference != null && mFragmentReference.get() != null)
                                            mFragmentReference.get().startTask(params, false);
                                    } else {
                                        // When not checked in to this venue, a dialog is shown and
                                        // the message stays in the failed state.
                                        ThemedDialogFragment.createDialog(mActivity, R.string.check_in, R.string.need_to_be_checked_in, null);
                                    }
                                }
                                break;
                            default:
                                // Returns false for unhandled menu ids. A caught exception still
                                // reaches the true result below.
                                return false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return true;
                }
            });

            popupMenu.getMenuInflater().inflate(R.menu.resend,
                    popupMenu.getMenu());

            popupMenu.show();
            return false;
        }
    }
}
