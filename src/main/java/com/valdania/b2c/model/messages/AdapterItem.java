/*
 * Base type for rows of a time-ordered message list, each with a date and text, plus two static
 * builders that turn an action or an order into rows. Rows sort by date through compareTo, and on
 * equal times dividers are placed by their check-out flag. getItemsFromAction makes a client
 * message for creation, and a manager message each for processing and expiry, as their timestamps
 * are present. getItemsFromOrder makes a sent-order row, then one received-order row per reached
 * or final state, using the menu and venue found in VenuesCache. Both builders read the shared
 * VenuesCache singleton and the application's string resources.
 */
package com.valdania.b2c.model.messages;

import android.support.annotation.NonNull;

import com.valdania.R;
import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.model.OrderWrapper;
import com.valdania.b2c.model.VenueWrapper;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.model.menu.MenuWrapper;
import com.valdania.b2c.utils.TextViewUtils;
import com.valdania.to.action.v01.ActionTO;
import com.valdania.to.client.v01.ClientTO;
import com.valdania.to.client.v01.CodeBookTO;
import com.valdania.to.message.v01.MessageTypeTO;
import com.valdania.to.order.v01.OrderStateTypeTO;
import com.valdania.to.order.v01.OrderTO;

import java.util.Date;
import java.util.LinkedList;

/**
 * The natural order is by ascending date. It does not match equals, since distinct rows with the
 * same time and kind compare as 0.
 */
public abstract class AdapterItem implements Comparable<AdapterItem>{

    protected Date date;
    protected String text;

    /**
     * Both dates must be set. On equal timestamps, a check-out divider sorts after the other rows
     * and any other divider sorts before them; two dividers of one kind compare equal. This keeps
     * check-in at the head and check-out at the tail of rows sharing its time.
     */
    @Override
    public int compareTo(@NonNull AdapterItem another) {
        if (this.date.getTime() == another.date.getTime()) {
            if (this instanceof DividerAdapterItem && another instanceof DividerAdapterItem
                    && ((DividerAdapterItem) this).isCheckOut() == ((DividerAdapterItem) another).isCheckOut()) {
                return 0;
            } else if (this instanceof DividerAdapterItem) {
                // Example: a check-out divider and a message both at 5000 ms give 1 here, so the
                // divider follows the message.
                return ((DividerAdapterItem) this).isCheckOut() ? 1 : -1;
            } else if (another instanceof DividerAdapterItem) {
                return ((DividerAdapterItem) another).isCheckOut() ? -1 : 1;
            } else {
                return 0;
            }
        } else {
            // Ascending by time. With this at 1000 ms and another at 2000 ms the result is -1, so
            // this row comes first. Equal times never reach this line.
            return another.date.getTime() > this.getDate().getTime() ? -1 : 1;
        }
    }

    public Date getDate() {
        return date;
    }

    public String getText() {
        return text;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setText(String text) {
        this.text = text;
    }


    /**
     * Returns zero to three message rows in the fixed order created, processed, expired, not
     * sorted by date. A null timestamp produces no row.
     */
    public static LinkedList<AdapterItem> getItemsFromAction(ActionTO actionTO, Long venueId) {
        LinkedList<AdapterItem> tmpList = new LinkedList<AdapterItem>();
        // A venue missing from the cache leaves the code book null, so the action name falls back
        // to an empty string inside the formatted text.
        VenueWrapper venueWrapper = VenuesCache.getInstance().getCachedValues().get(venueId);
        CodeBookTO actionCodeBook = null;
        if (venueWrapper != null) {
            actionCodeBook = venueWrapper.getAction(actionTO.getActionTypeCode());
        }

        String actionName = actionCodeBook == null ? "" : actionCodeBook.getName();

        if (actionTO.getCreatedTime() != null) {
            MessageAdapterItem item = new MessageAdapterItem();
            item.setDate(actionTO.getCreatedTime());
            item.setProcessed(true);
            String from = null;
            // The nickname is preferred, then the first name when the nickname is null or empty.
            // The guest label below applies only while the result is still null, so an empty first
            // name is kept as it is.
            if (VenuesCache.getInstance().getClient() != null) {
                ClientTO client = VenuesCache.getInstance().getClient();
                from = client.getNickname();
                if (from == null || from.contentEquals("")) {
                    from = client.getFirstName();
                }
            }

            // Any exception while building the hashed guest id, such as from the session lookup,
            // falls back to the plain guest label.
            try {
                if (from == null) {
                    // When not checked in, the result is the guest label followed by a single
                    // space.
                    from = ValdaniaApplication.getInstance().getString(R.string.guest) + " " +
                            (VenuesCache.getInstance().isCheckedIn() ? TextViewUtils.getClientHashedId(VenuesCache.getInstance().getSession().getId()) : "");
                }
            } catch (Exception e) {
                e.printStackTrace();
                from = ValdaniaApplication.getInstance().getString(R.string.guest);
            }

            item.setFrom(from);
            item.setIsClient(true);
            item.setText(String.format(ValdaniaApplication.getInstance().getString(R.string.action_created_format), actionName));
            tmpList.add(item);
        }

        if (actionTO.getProcessedTime() != null) {
            MessageAdapterItem item = new MessageAdapterItem();
            item.setDate(actionTO.getProcessedTime());
            item.setProcessed(true);
            item.setIsClient(false);
            // Without a manager name, the sender is the string form of the SERVICE_MANAGER message
            // type.
            String from = actionTO.getServiceManagerName() == null ? MessageTypeTO.SERVICE_MANAGER.toString() : actionTO.getServiceManagerName();
            item.setFrom(from);
            item.setText(String.format(ValdaniaApplication.getInstance().getString(R.string.action_created), actionName));
            tmpList.add(item);
        }

        if (actionTO.getExpiredTime() != null) {
            MessageAdapterItem item = new MessageAdapterItem();
            item.setDate(actionTO.getExpiredTime());
            item.setProcessed(true);
            item.setIsClient(false);
            String from = actionTO.getServiceManagerName() == null ? MessageTypeTO.SERVICE_MANAGER.toString()  : actionTO.getServiceManagerName();
            item.setFrom(from);
            item.setText(String.format(ValdaniaApplication.getInstance().getString(R.string.action_expired), actionName));
            tmpList.add(item);
        }


        return tmpList;
    }

    /**
     * Returns a sent row when the created time is set, then one received row for each set
     * processed, accepted and ready time, then one for a final state of expired, rejected or
     * canceled. Any exception is printed, and the rows built so far are returned.
     */
    public static LinkedList<AdapterItem> getItemsFromOrder(OrderTO orderTO, Long venueId) {

        VenueWrapper venueWrapper = VenuesCache.getInstance().getCachedValues().get(venueId);

        // Without a cached venue an empty MenuWrapper is used, so every item lookup misses, starts
        // the retrieval service and yields a zero-priced placeholder.
        MenuWrapper menuWrapper = null;
        if (venueWrapper == null) {
            menuWrapper = new MenuWrapper(null, venueId);
        } else {
            menuWrapper = venueWrapper.getMenuWrapper();
        }

        LinkedList<AdapterItem> tmpList = new LinkedList<>();
        // This one wrapper is shared by all rows built for the order.
        OrderWrapper orderWrapper = new OrderWrapper(orderTO);

        try {

            if (orderTO.getCreatedTime() != null) {
                tmpList.add(new OrderSendAdapterItem(orderWrapper));
            }

            if (orderTO.getProcessedTime() != null) {
                // The last argument is true only when the venue is cached and its isSecondState
                // reports this state. False makes the row report isSimple().
                tmpList.add(new OrderReceivedAdapterItem(orderWrapper, menuWrapper, venueWrapper, OrderStateTypeTO.PROCESSED, venueWrapper != null && venueWrapper.isSecondState(OrderStateTypeTO.PROCESSED)));
            }

            if (orderTO.getAcceptedTime() != null) {
                tmpList.add(new OrderReceivedAdapterItem(orderWrapper, menuWrapper, venueWrapper, OrderStateTypeTO.ACCEPTED, venueWrapper != null && venueWrapper.isSecondState(OrderStateTypeTO.ACCEPTED)));
            }

            if (orderTO.getReadyTime() != null) {
                tmpList.add(new OrderReceivedAdapterItem(orderWrapper, menuWrapper, venueWrapper, OrderStateTypeTO.READY, venueWrapper != null && venueWrapper.isSecondState(OrderStateTypeTO.READY)));
            }

            // Final states come from the current state type, not from a timestamp, and always use
            // the simple form. At most one of the three can match.
            if (orderTO.getOrderStateType() ==  OrderStateTypeTO.EXPIRED) {
                tmpList.add(new OrderReceivedAdapterItem(orderWrapper, menuWrapper, venueWrapper, OrderStateTypeTO.EXPIRED, false));
            }

            if (orderTO.getOrderStateType() ==  OrderStateTypeTO.REJECTED) {
                tmpList.add(new OrderReceivedAdapterItem(orderWrapper, menuWrapper, venueWrapper, OrderStateTypeTO.REJECTED, false));
            }

            if (orderTO.getOrderStateType() ==  OrderStateTypeTO.CANCELED) {
                tmpList.add(new OrderReceivedAdapterItem(orderWrapper, menuWrapper, venueWrapper, OrderStateTypeTO.CANCELED, false));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return tmpList;
    }
}
