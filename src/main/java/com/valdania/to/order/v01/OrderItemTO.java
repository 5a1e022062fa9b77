/*
 * Describes one order line with its own id, a per-item state from OrderItemStateTypeTO and the id
 * of the menu item it points to. The menu item is held as an id reference rather than an embedded
 * object, and each field is null until set.
 */
package com.valdania.to.order.v01;

import com.valdania.to.ValdaniaTO;

public class OrderItemTO implements ValdaniaTO {
    private Long id;
    private OrderItemStateTypeTO orderItemStateType;
    private Long idMenuItem;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public OrderItemStateTypeTO getOrderItemStateType() {
        return orderItemStateType;
    }

    public void setOrderItemStateType(OrderItemStateTypeTO orderItemStateType) {
        this.orderItemStateType = orderItemStateType;
    }

    public Long getIdMenuItem() {
        return idMenuItem;
    }

    public void setIdMenuItem(Long idMenuItem) {
        this.idMenuItem = idMenuItem;
    }
}
