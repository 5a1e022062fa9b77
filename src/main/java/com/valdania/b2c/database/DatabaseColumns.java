/*
 * Column-name constants for each table that DatabaseHelper creates, grouped in interfaces that
 * inherit _id from BaseColumns, plus projection arrays of column names for queries. Some names are
 * shared by different tables, so a constant's interface, not its string, tells which table it
 * belongs to.
 */
package com.valdania.b2c.database;

import android.provider.BaseColumns;

public class DatabaseColumns {

    /**
     * Columns of the items table: one row per unit of a menu item in the cart.
     */
    public interface OrderItemColumns extends BaseColumns {

        public static final String JSON = "json";
        public static final String MENU_ITEM_ID = "item_id";
        public static final String COUNT = "item_cnt";
        /**
         * Stored in the column named name; the groups table uses the same name for its venue id.
         */
        public static final String VENUE_ID = "name";
        /**
         * Holds the _id of a groups row.
         */
        public static final String GROUP = "group_id";
    }

    /**
     * Columns of the carousel table, whose venue_id is unique.
     */
    public interface CarouselColumns extends BaseColumns {

        public static final String VENUE_ID = "venue_id";
        public static final String IMAGE = "image";
        public static final String NAME = "name";
        public static final String TAB = "tab_idx";
    }

    public interface OrderGroupColumns extends BaseColumns {

        /**
         * Also the column named name, holding the venue id as text.
         */
        public static final String VENUE_ID = "name";
        public static final String COUNT = "items_count";
    }

    /**
     * Columns of the orders table, linking a session to an order id; each pair appears once.
     */
    public interface OrderColumns extends BaseColumns {

        public static final String SESSION_ID = "session_id";
        public static final String ORDER_ID = "order_id";
    }

    /**
     * Columns of the messages table; SESSION_ID links a message to a sessions row's session_id.
     */
    public interface MessageColumns extends BaseColumns {
        public static final String SESSION_ID = "session_id";
        public static final String TEXT = "message_text";
        public static final String REMOTE_ID = "message_id";
        public static final String DATE = "message_date";
        public static final String IS_PROCESSED = "is_processed";
        public static final String IS_CLIENT = "is_client";
        public static final String FROM = "message_from";
        public static final String STATE = "sending_state";
    }

    public interface DividerColumns extends BaseColumns {
        public static final String SESSION_ID = "session_id";
        public static final String DATE = "divider_date";
        public static final String IS_CHECK_OUT = "is_check_out";
    }

    /**
     * Columns of the sessions table; SESSION_ID, not _ID, is the value messages and orders are
     * fetched by.
     */
    public interface SessionColumns extends BaseColumns {
        public static final String CHECK_IN = "check_in";
        public static final String CHECK_OUT = "check_out";
        public static final String SESSION_ID = "session_id";
        public static final String SPOT_NAME = "spot_name";
        public static final String SPOT_GROUP = "spot_group";
        public static final String VENUE_ID = "venue_id";
    }

    /**
     * Columns of the venueInfo table; VENUE_ID is the value carried in venueInfo/# URIs.
     */
    public interface GlobalVenueInfo extends BaseColumns {
        public static final String VENUE_ID = "info_venue_id";
        public static final String UNREAD_MSG_CNT = "info_unread_msg_cnt";
        public static final String LAST_MSG = "info_last_msg";
        public static final String NAME = "info_name";
    }

    /**
     * Projection arrays list the columns a query returns, in this order; code reading a cursor by
     * position depends on it.
     */
    public static final String[] ORDER_PROJECTION = new String[] {
            DatabaseColumns.OrderColumns.SESSION_ID,
            DatabaseColumns.OrderColumns.ORDER_ID,
            DatabaseColumns.OrderColumns._ID
    };

    public static final String[] MESSAGES_PROJECTION = new String[] {
            DatabaseColumns.MessageColumns.DATE,
            DatabaseColumns.MessageColumns.TEXT,
            DatabaseColumns.MessageColumns.SESSION_ID,
            DatabaseColumns.MessageColumns.FROM,
            DatabaseColumns.MessageColumns.IS_CLIENT,
            DatabaseColumns.MessageColumns.IS_PROCESSED,
            DatabaseColumns.MessageColumns._ID,
            DatabaseColumns.MessageColumns.STATE
    };

    public static final String[] DIVIDER_PROJECTION = new String[] {
            DatabaseColumns.DividerColumns._ID,
            DatabaseColumns.DividerColumns.DATE,
            DatabaseColumns.DividerColumns.IS_CHECK_OUT,
            DatabaseColumns.DividerColumns.SESSION_ID
    };

    public static final String[] SESSION_PROJECTION = new String[] {
            DatabaseColumns.SessionColumns.VENUE_ID,
            DatabaseColumns.SessionColumns.CHECK_IN,
            DatabaseColumns.SessionColumns.CHECK_OUT,
            DatabaseColumns.SessionColumns.SPOT_GROUP,
            DatabaseColumns.SessionColumns.SESSION_ID,
            DatabaseColumns.SessionColumns.SPOT_NAME,
            DatabaseColumns.SessionColumns._ID
    };

    public static final String[] VENUE_INFO_PROJECTION = new String[] {
            DatabaseColumns.GlobalVenueInfo.VENUE_ID,
            DatabaseColumns.GlobalVenueInfo.NAME,
            DatabaseColumns.GlobalVenueInfo.LAST_MSG,
            DatabaseColumns.GlobalVenueInfo.UNREAD_MSG_CNT,
            DatabaseColumns.GlobalVenueInfo._ID
    };

}
