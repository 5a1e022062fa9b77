/*
 * String keys shared between screens. In the shown code several of them name Intent extras, so
 * sender and receiver must use the same constant. Every value is distinct, which keeps two extras
 * in one Intent from overwriting each other.
 */
package com.valdania.b2c.utils;

public class Constants {
    public static final String VENUE_NAME = "venueName";
    public static final String VENUE_PHONE = "venuePhone";
    public static final String TITLE = "title";
    public static final String ENTRIES = "entries";
    public static final String TITLES = "titles";
    /**
     * Its value is "venueObject"; CheckInHelper stores the whole VenueBaseTO under it, while
     * VENUE_ID carries only the long id.
     */
    public static final String VENUE = "venueObject";
    public static final String VENUE_ID = "venueId";
    public static final String ID = "id";
    public static final String IDS = "ids";
    public static final String PHONE = "phone";
    public static final String MSG_TYPE = "msgType";
    public static final String ERROR_CODE = "errorCode";
    public static final String SESSION_ID = "sessionId";
    public static final String OFFSET_DATE = "offsetDate";
    public static final String ONLY_PAYMENTS = "onlyPayments";
    public static final String CITY = "city";
    public static final String STREET = "street";
    public static final String LANGUAGE = "language";
    public static final String CLIENT = "client";
    public static final String MESSAGE = "message";
    public static final String PAGE = "page";
    public static final String LOCATION_1 = "location1";
    public static final String LOCATION_2 = "location2";
    public static final String DISTANCE = "distance";
    /**
     * IntentHelper passes a boolean here, and it is true whenever a venue is opened through the
     * VenueBaseTO overload.
     */
    public static final String ADD_TO_CAROUSEL = "addToCarousel";
    public static final String SILENT = "silent";
    public static final String CHECK_IN_TYPE = "checkInType";
    public static final String ADAPTER_ITEM = "adapterItem";
    public static final String ADAPTER_CNT = "adapterCnt";
    public static final String ORDER_ADAPTER_ITEM = "orderAdapterItem";
    public static final String ORDER_PRICE = "orderPrice";
    public static final String ORDER_WRAPPER = "orderWrapper";
    public static final String SLIDE_ANIM = "slideAnim";
    /**
     * CheckInHelper.changeSpot puts ValdaniaMsgHandler.MSG_CHANGE_SPOT here for the spot list
     * screen.
     */
    public static final String ACTION_CODE = "actionCode";
    public static final String ACTION_NAME = "actionName";
    public static final String KEY = "key";
    public static final String CODE = "code";
    public static final String CODES = "codes";
    public static final String SUMMARY = "summary";
    public static final String CLIENT_VENUE_HISTORY = "clientVenueHistory";
    /**
     * Generic payload key whose content depends on the target screen: the venue for
     * SpotListCheckInActivity, the collection of allowed check-in types for
     * ChooseCheckInMethodActivity.
     */
    public static final String DATA = "data";
    public static final String DATA_2 = "data2";
    public static final String TEXT = "text";
    public static final String NAME = "name";
    public static final String RESULT_STATUS = "resultStatus";
    public static final String UUID = "uuid";
}
