/*
 * Lists the seven values the whole order's state can take.
 */
package com.valdania.to.order.v01;

import com.valdania.to.ValdaniaTO;

public enum OrderStateTypeTO implements ValdaniaTO {
    NEW,
    PROCESSED,
    ACCEPTED,
    READY,
    EXPIRED,
    REJECTED,
    CANCELED
}
