/*
 * Holds a base shape for an order: a collection of OrderItemTO entries, a PriceTO and a client
 * message string, with plain getters and setters that make no checks, so each field stays null
 * until it is set.
 */
package com.valdania.to.order.v01;

import com.valdania.to.ValdaniaTO;

import java.util.Collection;

public class OrderBaseTO implements ValdaniaTO {
    private Collection<OrderItemTO> orderItems;
    private PriceTO price;
    private String messageClient;

    public Collection<OrderItemTO> getOrderItems() {
        return orderItems;
    }

    /**
     * Keeps the caller's collection reference itself rather than a copy, so later changes to that
     * collection show through this object.
     */
    public void setOrderItems(Collection<OrderItemTO> orderItems) {
        this.orderItems = orderItems;
    }

    public PriceTO getPrice() {
        return price;
    }

    public void setPrice(PriceTO price) {
        this.price = price;
    }

    public String getMessageClient() {
        return messageClient;
    }

    public void setMessageClient(String messageClient) {
        this.messageClient = messageClient;
    }
}
