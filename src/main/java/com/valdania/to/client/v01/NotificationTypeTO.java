package com.valdania.to.client.v01;

/**
 * Not a ValdaniaTO, but enums are serializable by constant name anyway.
 */
public enum NotificationTypeTO {

    RELOAD_VENUE,
    RELOAD_MENU,
    REFRESH_DATA,
    REFRESH_VISITS,
    AUTOMATIC_CHECKOUT_WARNING,
    AUTOMATIC_CHECKOUT,
    CHECKOUT_BY_SERVICE_MANAGER,
    ORDER_PROCESSED,
    MESSAGE_PROCESSED,
    ACTION_PROCESSED,
    CHECK_ACTIVE_OPERATIONS_ALLOWED
}
