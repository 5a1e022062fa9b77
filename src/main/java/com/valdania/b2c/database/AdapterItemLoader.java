/*
 * Builds, off the main thread, the list a venue's chat screen shows. For each stored session of
 * the venue it adds a check-in divider, the session's messages, the items of its orders and a
 * check-out divider to one sorted set, then returns that set as a list. Sessions, messages and
 * order rows come from MessagesDAO cursors, while order contents come from the in-memory order
 * cache in VenuesCache. onStartLoading registers a DataChangedReceiver for
 * MESSAGES_CHANGED_RECEIVER broadcasts and forces a load on every start. onReset unregisters it,
 * so after a reset the loader hears no broadcasts until it is started again.
 */
package com.valdania.b2c.database;

import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LongSparseArray;

import com.valdania.R;
import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.model.messages.AdapterItem;
import com.valdania.b2c.model.messages.DividerAdapterItem;
import com.valdania.b2c.model.messages.MessageAdapterItem;
import com.valdania.to.order.v01.OrderTO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.SortedSet;
import java.util.TreeSet;

public class AdapterItemLoader extends AsyncTaskLoader<ArrayList<AdapterItem>> {

    /**
     * Broadcast action the loader listens for; calling DataChangedReceiver.notifyDataChanged with
     * this action makes the loader reload.
     */
    public static final String MESSAGES_CHANGED_RECEIVER = "messages_changed";

    /**
     * Venue whose sessions are loaded; it also decides whether the venue is fast-food, which
     * suppresses dividers.
     */
    private final Long mVenueId;
    /**
     * Null until the first onStartLoading, and null again after onReset.
     */
    private DataChangedReceiver mDataChangedReceiver;

    private ArrayList<AdapterItem> mData;

    public AdapterItemLoader(Context context, Long venueId) {
        super(context);

        mVenueId = venueId;
    }

    @Override
    public ArrayList<AdapterItem> loadInBackground() {

        // A TreeSet keeps items in AdapterItem's natural order, not in insertion order, so items
        // from different sessions and sources interleave by that order; two items whose comparison
        // returns 0 are kept only once.
        SortedSet<AdapterItem> resultList = new TreeSet<AdapterItem>();

        MessagesDAO mdao = new MessagesDAO();

        // For fast-food venues no check-in or check-out dividers are added; messages and order
        // items still are.
        boolean isFastFood = VenuesCache.getInstance().isVenueFastFoodType(mVenueId);

        // Any exception thrown in here ends the walk over sessions, and the items collected so far
        // are still returned.
        try {
            Cursor c = mdao.fetchSessions(mVenueId);
            if (c != null) {
                if (c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        String checkIn = c.getString(c.getColumnIndex(DatabaseColumns.SessionColumns.CHECK_IN));
                        String checkOut = c.getString(c.getColumnIndex(DatabaseColumns.SessionColumns.CHECK_OUT));

                        // dtf formats dates for display with the date_format string resource;
                        // dtfdb parses the stored text in MessagesDAO.DATABASE_DATE_FORMAT.
                        SimpleDateFormat dtf = new SimpleDateFormat(
                                ValdaniaApplication.getInstance().getString(R.string.date_format));

                        SimpleDateFormat dtfdb = new SimpleDateFormat(MessagesDAO.DATABASE_DATE_FORMAT);

                        String spotName = c.getString(c.getColumnIndex(DatabaseColumns.SessionColumns.SPOT_NAME));
                        String spotGroup = c.getString(c.getColumnIndex(DatabaseColumns.SessionColumns.SPOT_GROUP));

                        if (checkIn != null && !isFastFood) {
                            try {
                                Date dt = dtfdb.parse(checkIn);
                                String msgTemplate = ValdaniaApplication.getInstance().getString(R.string.checkin_divider);
                                // The template gets the display date and the spot label, which is
                                // group and name joined by one space: group "A" and name "12" give
                                // "A 12".
                                String checkInString = String.format(msgTemplate, dtf.format(dt), spotGroup + " " + spotName);
                                // false marks a check-in divider; the check-out divider below
                                // passes true.
                                resultList.add(new DividerAdapterItem(dt, checkInString, false));
                            } catch (ParseException e) {
                                // An unparsable check-in date drops only this divider.
                                e.printStackTrace();
                            }
                        }

                        // Messages are fetched by the session's SESSION_ID value, not by its _id.
                        Cursor msgCursor = mdao.fetchMessages(c.getLong(c.getColumnIndex(DatabaseColumns.SessionColumns.SESSION_ID)));
                        if (msgCursor != null) {
                            if (msgCursor.moveToFirst()) {
                                while (!msgCursor.isAfterLast()) {
                                    try {
                                        // A message whose date fails to parse is skipped; the loop
                                        // still advances below.
                                        Date dt = dtfdb.parse(msgCursor.getString(msgCursor.getColumnIndex(DatabaseColumns.MessageColumns.DATE)));

                                        // IS_CLIENT is read as an int, so any stored value above 0
                                        // marks a message from the client.
                                        resultList.add(new MessageAdapterItem(
                                                        msgCursor.getString(msgCursor.getColumnIndex(DatabaseColumns.MessageColumns.TEXT)),
                                                        dt,
                                                        msgCursor.getInt(msgCursor.getColumnIndex(DatabaseColumns.MessageColumns.IS_CLIENT)) > 0,
                                                        msgCursor.getString(msgCursor.getColumnIndex(DatabaseColumns.MessageColumns.FROM)))
                                        );

                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    // Advancing outside the try keeps a bad row from stopping the
                                    // loop.
                                    msgCursor.moveToNext();
                                }
                            }

                            msgCursor.close();
                        }

                        Cursor ordersCursor = mdao.fetchOrders(c.getLong(c.getColumnIndex(DatabaseColumns.SessionColumns.SESSION_ID)));
                        if (ordersCursor != null) {
                            if (ordersCursor.moveToFirst()) {
                                while (!ordersCursor.isAfterLast()) {
                                    try {
                                        // Order rows hold only the order id; the order's content
                                        // is taken from the order cache, and getItemsFromOrder
                                        // turns it into adapter items. Any exception here skips
                                        // just this order.
                                        LongSparseArray<OrderTO> cache = VenuesCache.getInstance().getOrderCache();

                                        OrderTO order = cache.get(ordersCursor.getLong(ordersCursor.getColumnIndex(DatabaseColumns.OrderColumns.ORDER_ID)));

                                        Collection<AdapterItem> items = AdapterItem.getItemsFromOrder(order, mVenueId);
                                        resultList.addAll(items);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }


                                    ordersCursor.moveToNext();
                                }
                            }
                            ordersCursor.close();
                        }


                        // Handled like the check-in divider: skipped when checkOut is null or the
                        // venue is fast-food, and dropped if the date fails to parse.
                        if (checkOut != null && !isFastFood) {
                            try {
                                Date dt = dtfdb.parse(checkOut);
                                String msgTemplate = ValdaniaApplication.getInstance().getString(R.string.checkout_divider);
                                String checkOutString = String.format(msgTemplate, dtf.format(dt), spotGroup + " " + spotName);
                                resultList.add(new DividerAdapterItem(dt, checkOutString, true));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        c.moveToNext();
                    }
                }
                c.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Copies the set into a list in the set's sorted order; the same list is kept in mData.
        mData = new ArrayList<AdapterItem>(resultList);

        return mData;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        // The receiver is registered once, on the first start after creation or reset. Later
        // MESSAGES_CHANGED_RECEIVER broadcasts go to onContentChanged.
        if (mDataChangedReceiver == null) {
            mDataChangedReceiver = new DataChangedReceiver(this);
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                    mDataChangedReceiver,
                    new IntentFilter(MESSAGES_CHANGED_RECEIVER)
            );
        }

        // Every start triggers a fresh loadInBackground.
        forceLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        // A reset loader stops listening; a later start registers the receiver again.
        if (mDataChangedReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDataChangedReceiver);
            mDataChangedReceiver = null;
        }
    }
}
