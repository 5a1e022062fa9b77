/*
 * Lists the three states a single order item can hold.
 */
package com.valdania.to.order.v01;

public enum OrderItemStateTypeTO {
    NEW,
    CONFIRMED,
    REJECTED
}
