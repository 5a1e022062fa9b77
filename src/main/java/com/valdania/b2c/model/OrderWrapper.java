/*
 * Tallies an order's items per menu item id into three counts by item state: NEW as unprocessed,
 * CONFIRMED as processed and REJECTED as rejected, while items in any other state are not counted.
 * Both constructors fill the tallies through initItemsCounts, and the getters then answer per-id
 * counts and id sets from them. One constructor builds a new OrderTO from a base order; the other
 * wraps an existing OrderTO as given.
 */
package com.valdania.b2c.model;

import com.valdania.to.order.v01.OrderBaseTO;
import com.valdania.to.order.v01.OrderItemStateTypeTO;
import com.valdania.to.order.v01.OrderItemTO;
import com.valdania.to.order.v01.OrderTO;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class OrderWrapper implements Serializable {
    private OrderTO orderTO;
    private HashMap<Long, Integer> countsOfUnprocessedItems = new HashMap<Long, Integer>();
    private HashMap<Long, Integer> countsOfRejectedItems = new HashMap<Long, Integer>();
    private HashMap<Long, Integer> countsOfProcessedItems = new HashMap<Long, Integer>();

    /**
     * Returns the map's own key view, whereas the processed and unprocessed id getters return
     * copies.
     */
    public Set<Long> getRejectedIds() {
        return countsOfRejectedItems.keySet();
    }

    /**
     * Copies the items, price and client message from the base order and stamps the creation time
     * with the current clock.
     */
    public OrderWrapper(OrderBaseTO to) {
        orderTO = new OrderTO();
        orderTO.setOrderItems(to.getOrderItems());
        orderTO.setCreatedTime(Calendar.getInstance().getTime());
        orderTO.setOrderPrice(to.getPrice());
        orderTO.setMessageClient(to.getMessageClient());
        initItemsCounts();
    }

    public OrderWrapper(OrderTO orderTO) {
        this.orderTO = orderTO;
        initItemsCounts();
    }

    /**
     * Counts add onto whatever the maps already hold, so calling this again on the same wrapper
     * counts every item a second time. Example: items NEW 5, NEW 5, CONFIRMED 5, REJECTED 7 give
     * unprocessed {5=2}, processed {5=1} and rejected {7=1}.
     */
    public void initItemsCounts() {
        for (OrderItemTO item : orderTO.getOrderItems()) {
            if (OrderItemStateTypeTO.NEW.equals(item.getOrderItemStateType())) {
                if (countsOfUnprocessedItems.containsKey(item.getIdMenuItem())) {
                    int cnt = countsOfUnprocessedItems.remove(item.getIdMenuItem());
                    cnt++;
                    countsOfUnprocessedItems.put(item.getIdMenuItem(), cnt);
                } else countsOfUnprocessedItems.put(item.getIdMenuItem(), 1);

            }

            if (OrderItemStateTypeTO.CONFIRMED.equals(item.getOrderItemStateType())) {
                if (countsOfProcessedItems.containsKey(item.getIdMenuItem())) {
                    int cnt = countsOfProcessedItems.remove(item.getIdMenuItem());
                    cnt++;
                    countsOfProcessedItems.put(item.getIdMenuItem(), cnt);
                } else countsOfProcessedItems.put(item.getIdMenuItem(), 1);
            }

            if (OrderItemStateTypeTO.REJECTED.equals(item.getOrderItemStateType())) {
                if (countsOfRejectedItems.containsKey(item.getIdMenuItem())) {
                    int cnt = countsOfRejectedItems.remove(item.getIdMenuItem());
                    cnt++;
                    countsOfRejectedItems.put(item.getIdMenuItem(), cnt);
                } else countsOfRejectedItems.put(item.getIdMenuItem(), 1);
            }

        }
    }

    public int getCountOfProcessedItem(Long id) {
        // An id with no entry gives 0 rather than null, as in the two getters below.
        return countsOfProcessedItems.get(id) == null ? 0 : countsOfProcessedItems.get(id).intValue();
    }

    public int getCountOfUnprocessedItem(Long id) {
        return countsOfUnprocessedItems.get(id) == null ? 0 : countsOfUnprocessedItems.get(id).intValue();
    }

    public int getCountOfRejectedItem(Long id) {
        return countsOfRejectedItems.get(id) == null ? 0 : countsOfRejectedItems.get(id).intValue();
    }

    public Set<Long> getProcessedIds() {
        return new HashSet<Long>(countsOfProcessedItems.keySet());
    }

    public Set<Long> getUnprocessedIds() {
        return new HashSet<Long>(countsOfUnprocessedItems.keySet());
    }

    public Set<Long> getAllItemsIds() {
        // Union of all three tallies, so an id with items in several states appears once, e.g. {5,
        // 7} for the example in initItemsCounts.
        HashSet<Long> itemsIds = new HashSet<Long>(countsOfProcessedItems.keySet());
        itemsIds.addAll(countsOfUnprocessedItems.keySet());
        itemsIds.addAll(countsOfRejectedItems.keySet());
        return itemsIds;
    }

    public OrderTO getOrderTO() {
        return orderTO;

    }

}
