/*
 * Event names passed to FirebaseAnalytics.logEvent. In the shown code CheckInHelper logs
 * EVENT_CHECK_IN_BTN and IntentHelper logs EVENT_VENUE_SELECTED, each with an empty Bundle.
 */
package com.valdania.b2c.utils;

public class FirebaseConstants {

    public static final String EVENT_VENUE_HOME_VIEW = "venueHomeView";
    public static final String EVENT_VENUE_MENU_VIEW = "venueMenuView";
    public static final String EVENT_VENUE_SELECTED = "venueSelected";
    public static final String EVENT_ORDER_BTN = "orderBtnInCart";
    public static final String EVENT_ADD_ITEM_BTN = "addItemBtn";
    public static final String EVENT_CHECK_IN_BTN = "checkInBtn";
    public static final String EVENT_FINISH_ORDER = "finishOrderAction";
    public static final String EVENT_CHECK_IN_TOO_FAR = "checkInTooFar";
}
