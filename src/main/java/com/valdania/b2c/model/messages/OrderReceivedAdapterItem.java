/*
 * Builds a display row for one order state change, holding a preformatted sender, price, delivery
 * estimate and comment, plus the list of rejected items. The constructor does all the work once.
 * It picks the state's date, sender and message, prices the rejected items through the menu,
 * subtracts them from the order total, and formats the delivery time in hours and minutes. The
 * getters only return these stored values. The nested ViewHolder caches the views of one row and
 * attaches itself to the view as its tag.
 */
package com.valdania.b2c.model.messages;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdania.R;
import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.model.OrderWrapper;
import com.valdania.b2c.model.SimpleOrderItem;
import com.valdania.b2c.model.VenueWrapper;
import com.valdania.b2c.model.menu.MenuWrapper;
import com.valdania.b2c.utils.TextViewUtils;
import com.valdania.to.menu.v01.MenuItemTO;
import com.valdania.to.message.v01.MessageTypeTO;
import com.valdania.to.order.v01.OrderStateTypeTO;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.Set;

/**
 * Apart from the inherited date and text setters, fields change only in the constructor.
 */
public class OrderReceivedAdapterItem extends AdapterItem {

    /**
     * Holds rejected items only. It stays empty when every item of the order is rejected.
     */
    private LinkedList<SimpleOrderItem> mItems;
    private String mFrom = "";
    /**
     * The formatted remaining price followed by one space. The currency is kept separately.
     */
    private String mTotalPrice = "";
    /**
     * Stays empty when there is no positive estimate or when every item is rejected.
     */
    private String mEstimatedDelivery = "";
    private boolean mIsSimple;
    private boolean mShouldStretch = false;
    private String mCurrency;
    /**
     * Stays null for EXPIRED, which sets no comment.
     */
    private String mComment;

    /**
     * A false isFirstState yields the simple form. The order must carry a price, as its currency
     * is read first. orderState picks which timestamp, manager name and message are shown. For
     * EXPIRED the sender is the venue's name, or the system label when the venue is not cached.
     */
    public OrderReceivedAdapterItem(OrderWrapper orderWrapper, MenuWrapper menuWrapper, VenueWrapper venueWrapper, OrderStateTypeTO orderState, boolean isFirstState) {
        mIsSimple = !isFirstState;
        // Read before the switch, so a missing order price fails here before any other field is
        // set.
        mCurrency = orderWrapper.getOrderTO().getOrderPrice().getCurrency();

        mItems = new LinkedList<SimpleOrderItem>();

        String text = "";
        // A null state throws here, as any switch on a null enum does.
        switch (orderState) {
            case PROCESSED: {
                this.setDate(orderWrapper.getOrderTO().getProcessedTime());
                mFrom = orderWrapper.getOrderTO().getServiceManagerProcessed() == null ? MessageTypeTO.SERVICE_MANAGER.toString() : orderWrapper.getOrderTO().getServiceManagerProcessed();

                // Example: manager name M and evidence number 42 give the sender "M | 42". A null
                // or empty evidence number leaves the name alone.
                if (orderWrapper.getOrderTO().getEvidenceNumber() != null && !orderWrapper.getOrderTO().getEvidenceNumber().isEmpty()) {
                    mFrom += " | " + orderWrapper.getOrderTO().getEvidenceNumber();
                }
                mComment = orderWrapper.getOrderTO().getProcessedMessage();
                text = ValdaniaApplication.getInstance().getString(R.string.label_state_changed_processed);
                break;
            }
            case ACCEPTED: {
                this.setDate(orderWrapper.getOrderTO().getAcceptedTime());
                mFrom = orderWrapper.getOrderTO().getServiceManagerAccepted() == null ? MessageTypeTO.SERVICE_MANAGER.toString() : orderWrapper.getOrderTO().getServiceManagerAccepted();

                if (orderWrapper.getOrderTO().getEvidenceNumber() != null && !orderWrapper.getOrderTO().getEvidenceNumber().isEmpty()) {
                    mFrom += " | " + orderWrapper.getOrderTO().getEvidenceNumber();
                }
                mComment = orderWrapper.getOrderTO().getAcceptedMessage();
                text = ValdaniaApplication.getInstance().getString(R.string.label_state_changed_accepted);
                break;
            }
            case READY: {
                this.setDate(orderWrapper.getOrderTO().getReadyTime());
                mFrom = orderWrapper.getOrderTO().getServiceManagerReady() == null ? MessageTypeTO.SERVICE_MANAGER.toString() : orderWrapper.getOrderTO().getServiceManagerReady();

                if (orderWrapper.getOrderTO().getEvidenceNumber() != null && !orderWrapper.getOrderTO().getEvidenceNumber().isEmpty()) {
                    mFrom += " | " + orderWrapper.getOrderTO().getEvidenceNumber();
                }
                mComment = orderWrapper.getOrderTO().getReadyMessage();
                text = ValdaniaApplication.getInstance().getString(R.string.label_state_changed_ready);
                break;
            }
            case EXPIRED: {
                this.setDate(orderWrapper.getOrderTO().getExpiredTime());
                mFrom = venueWrapper == null ? ValdaniaApplication.getInstance().getString(R.string.system) : venueWrapper.getVenueBaseTO().getName();

                if (orderWrapper.getOrderTO().getEvidenceNumber() != null && !orderWrapper.getOrderTO().getEvidenceNumber().isEmpty()) {
                    mFrom += " | " + orderWrapper.getOrderTO().getEvidenceNumber();
                }
                text = ValdaniaApplication.getInstance().getString(R.string.label_state_changed_expired);
                break;
            }
            case REJECTED: {
                this.setDate(orderWrapper.getOrderTO().getRejectedTime());
                mFrom = orderWrapper.getOrderTO().getServiceManagerRejected() == null ? MessageTypeTO.SERVICE_MANAGER.toString() : orderWrapper.getOrderTO().getServiceManagerRejected();

                if (orderWrapper.getOrderTO().getEvidenceNumber() != null && !orderWrapper.getOrderTO().getEvidenceNumber().isEmpty()) {
                    mFrom += " | " + orderWrapper.getOrderTO().getEvidenceNumber();
                }
                mComment = orderWrapper.getOrderTO().getRejectedMessage();
                text = ValdaniaApplication.getInstance().getString(R.string.label_state_changed_rejected);
                break;
            }
            case CANCELED: {
                this.setDate(orderWrapper.getOrderTO().getCanceledTime());
                mFrom = orderWrapper.getOrderTO().getServiceManagerCanceled() == null ? MessageTypeTO.SERVICE_MANAGER.toString() : orderWrapper.getOrderTO().getServiceManagerCanceled();

                if (orderWrapper.getOrderTO().getEvidenceNumber() != null && !orderWrapper.getOrderTO().getEvidenceNumber().isEmpty()) {
                    mFrom += " | " + orderWrapper.getOrderTO().getEvidenceNumber();
                }
                mComment = orderWrapper.getOrderTO().getCanceledMessage();
                text = ValdaniaApplication.getInstance().getString(R.string.label_state_changed_cancelled);
                break;
            }
        }

        // Set to true for every row built here.
        mShouldStretch = true;
        DecimalFormat decimalFormat = TextViewUtils.getDecimalFormatForPrice();
        BigDecimal rejectedPrice = BigDecimal.ZERO;

        Set<Long> allIds = orderWrapper.getAllItemsIds();
        // If at least one item was not rejected, the state's message is used. Otherwise the whole
        // order counts as rejected and the order_rejected message is used, whatever the state.
        // Both take the evidence number as their format argument.
        if (orderWrapper.getRejectedIds().size() < allIds.size()) {
            this.setText(String.format(text, orderWrapper.getOrderTO().getEvidenceNumber()));
        } else {
            this.setText(String.format(ValdaniaApplication.getInstance().getString(R.string.order_rejected), orderWrapper.getOrderTO().getEvidenceNumber()));
        }
        // Each rejected id adds its menu price times its rejected count to rejectedPrice. Example:
        // two rejected units of an item priced 3.50 add 7.00.
        for (Long id : orderWrapper.getRejectedIds()) {
            SimpleOrderItem item = new SimpleOrderItem();
            item.setCnt(orderWrapper.getCountOfRejectedItem(id));
            // A menu miss gives a zero-priced placeholder and starts the retrieval service, so an
            // unknown item subtracts nothing.
            MenuItemTO menuItemTO = menuWrapper.getMenuItem(id);
            item.setMenuItemId(id);
            if (menuItemTO != null) {
                BigDecimal priceForSingle = menuItemTO.getPrice().multiply(new BigDecimal(orderWrapper.getCountOfRejectedItem(id)));
                rejectedPrice = rejectedPrice.add(priceForSingle);
            }

            // Items are listed only when not every item was rejected. Their prices are summed
            // either way.
            if (orderWrapper.getRejectedIds().size() < allIds.size()) {
                mItems.add(item);
            }
        }

        // Example: an order price of 20.00 with 7.00 rejected gives 13.00, formatted by the shared
        // price pattern, then a trailing space.
        mTotalPrice = decimalFormat.format(orderWrapper.getOrderTO().getOrderPrice().getPrice().subtract(rejectedPrice))
                + " ";

        // Skipped for a null or non-positive estimate or a fully rejected order, which leaves the
        // empty default.
        if (orderWrapper.getOrderTO().getEstimatedDelivery() != null
                && orderWrapper.getOrderTO().getEstimatedDelivery().intValue() > 0
                && orderWrapper.getRejectedIds().size() < allIds.size()) {
            String delivery = "";

            // Example: 135 gives "2", the hours label, "15" and the minutes label. For 45 the
            // hours part is empty, so the result starts with a space before "45" and the minutes
            // label.
            if (orderWrapper.getOrderTO().getEstimatedDelivery().intValue() > 59) {
                delivery += String.valueOf((int) Math.floor(orderWrapper.getOrderTO().getEstimatedDelivery().intValue() / 60.0F)) + " " + ValdaniaApplication.getInstance().getString(R.string.hours);
            }

            String minutes = String.valueOf(orderWrapper.getOrderTO().getEstimatedDelivery().intValue() % 60) + " " + ValdaniaApplication.getInstance().getString(R.string.minutes);
            mEstimatedDelivery = delivery + " " + minutes;
        }
    }

    public boolean isSimple() {
        return mIsSimple;
    }

    public boolean isShouldStretch() {
        return mShouldStretch;
    }

    public String getFrom() {
        return mFrom;
    }

    public String getTotalPrice() {
        return mTotalPrice;
    }

    public String getEstimatedDelivery() {
        return mEstimatedDelivery;
    }

    public LinkedList<SimpleOrderItem> getItems() {
        return mItems;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getComment() {
        return mComment;
    }

    /**
     * Looks up each child view once by id and stores itself as the view's tag, so code holding the
     * view can get the holder back through getTag.
     */
    public static class ViewHolder {
        public TextView messageDate;
        public TextView messageFrom;
        public TextView orderPrice;
        public TextView orderId;
        public LinearLayout container;
        public View commentContainer;
        public TextView comment;
        public TextView orderReceived;
        public TextView estimatedDelivery;
        public View estimatedDeliveryRow;
        public View orderRejected;

        public ViewHolder(View view) {
            orderId = (TextView) view.findViewById(R.id.order_id);
            messageDate = (TextView) view.findViewById(R.id.message_date);
            messageFrom = (TextView) view.findViewById(R.id.message_from);
            orderPrice = (TextView) view.findViewById(R.id.order_price);
            container = (LinearLayout) view.findViewById(R.id.order_content);
            commentContainer = view.findViewById(R.id.comment);
            comment = (TextView) view.findViewById(R.id.comment_text);
            orderReceived = (TextView) view.findViewById(R.id.order_received);
            estimatedDeliveryRow = view.findViewById(R.id.order_estimated_delivery_row);
            estimatedDelivery = (TextView) view.findViewById(R.id.order_estimated_delivery);
            orderRejected = view.findViewById(R.id.order_rejected);
            view.setTag(this);
        }
    }

}
