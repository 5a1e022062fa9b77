/*
 * Creates and versions the app's SQLite database: onCreate builds eight tables, and onUpgrade
 * drops them all and calls onCreate again, so any change of DATABASE_VERSION discards every stored
 * row. Nearly all columns, ids of other tables included, are declared TEXT, and UNIQUE constraints
 * with ON CONFLICT REPLACE or IGNORE decide what repeated inserts do.
 */
package com.valdania.b2c.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valdania.b2c.database.DatabaseColumns.CarouselColumns;
import com.valdania.b2c.database.DatabaseColumns.DividerColumns;
import com.valdania.b2c.database.DatabaseColumns.GlobalVenueInfo;
import com.valdania.b2c.database.DatabaseColumns.MessageColumns;
import com.valdania.b2c.database.DatabaseColumns.OrderColumns;
import com.valdania.b2c.database.DatabaseColumns.OrderGroupColumns;
import com.valdania.b2c.database.DatabaseColumns.OrderItemColumns;
import com.valdania.b2c.database.DatabaseColumns.SessionColumns;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this value runs onUpgrade on existing installs, which wipes all data.
     */
    private static final int DATABASE_VERSION = 5;

    public static final String TABLE_NAME_ITEMS = "items";

    public static final String TABLE_NAME_GROUPS = "groups";

    public static final String TABLE_NAME_CAROUSEL = "carousel";

    public static final String TABLE_NAME_ORDERS = "orders";
    public static final String TABLE_NAME_MESSAGES = "messages";
    public static final String TABLE_NAME_DIVIDERS = "dividers";
    public static final String TABLE_NAME_SESSIONS = "sessions";
    public static final String TABLE_NAME_VENUE_INFO = "venueInfo";

    public DatabaseHelper(Context context) {
        // Database file name; the null factory means default cursors.
        super(context, "com.valdania.b2c.db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // group_id is TEXT with no foreign key, so nothing here stops an item from pointing to a
        // missing group.
        db.execSQL("CREATE TABLE " + TABLE_NAME_ITEMS + " ( "
                + OrderItemColumns._ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + OrderItemColumns.VENUE_ID + " TEXT, "
                + OrderItemColumns.GROUP + " TEXT, "
                + OrderItemColumns.COUNT + " TEXT, "
                + OrderItemColumns.MENU_ITEM_ID + " TEXT, "
                + OrderItemColumns.JSON + " TEXT "
                + " );");

        // Groups table: one row per group, with the venue id in the column named name.
        db.execSQL("CREATE TABLE " + TABLE_NAME_GROUPS + " ( "
                + OrderGroupColumns._ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + OrderGroupColumns.VENUE_ID + " TEXT, "
                + OrderGroupColumns.COUNT + " TEXT "
                + " );");

        // ON CONFLICT IGNORE on venue_id: a second insert for the same venue leaves the first row
        // as it is.
        db.execSQL("CREATE TABLE " + TABLE_NAME_CAROUSEL + " ( "
                + CarouselColumns._ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CarouselColumns.TAB + " TEXT, "
                + CarouselColumns.VENUE_ID + " TEXT UNIQUE ON CONFLICT IGNORE, "
                + CarouselColumns.IMAGE + " TEXT, "
                + CarouselColumns.NAME + " TEXT "
                + " );");

        // A second row with the same session and order ids replaces the first and gets a new _id.
        // The cascade on session deletion applies only while SQLite foreign key enforcement is on
        // for the connection.
        db.execSQL("CREATE TABLE " + TABLE_NAME_ORDERS + " ( "
                + OrderColumns._ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + OrderColumns.SESSION_ID + " TEXT, "
                + OrderColumns.ORDER_ID + " TEXT, "
                + " UNIQUE ( " + OrderColumns.SESSION_ID + ", " + OrderColumns.ORDER_ID + " ) ON CONFLICT " + "REPLACE, "
                + " FOREIGN KEY(" + OrderColumns.SESSION_ID + ")"
                    + " REFERENCES " + TABLE_NAME_SESSIONS + "(" + OrderColumns.SESSION_ID + ") ON DELETE CASCADE "
                + " );");


        // is_client and is_processed are TEXT; the loader reads is_client with getInt.
        db.execSQL("CREATE TABLE " + TABLE_NAME_MESSAGES + " ( "
                + MessageColumns._ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MessageColumns.FROM + " TEXT, "
                + MessageColumns.IS_CLIENT + " TEXT, "
                + MessageColumns.IS_PROCESSED + " TEXT, "
                + MessageColumns.STATE + " TEXT, "
                + MessageColumns.DATE + " TEXT, "
                + MessageColumns.SESSION_ID + " TEXT, "
                + MessageColumns.TEXT + " TEXT, "
                + " FOREIGN KEY(" + MessageColumns.SESSION_ID + ")"
                + " REFERENCES " + TABLE_NAME_SESSIONS + "(" + MessageColumns.SESSION_ID + ") ON DELETE CASCADE "
                + " );");

        // A divider with the same kind, date and session replaces the existing one.
        db.execSQL("CREATE TABLE " + TABLE_NAME_DIVIDERS + " ( "
                + DividerColumns._ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DividerColumns.IS_CHECK_OUT + " TEXT, "
                + DividerColumns.DATE + " TEXT, "
                + DividerColumns.SESSION_ID + " TEXT, "
                + " UNIQUE ( " + DividerColumns.IS_CHECK_OUT + ", " + DividerColumns.DATE + ", " + DividerColumns.SESSION_ID + " ) ON CONFLICT " + "REPLACE, "
                + " FOREIGN KEY(" + DividerColumns.SESSION_ID + ")"
                + " REFERENCES " + TABLE_NAME_SESSIONS + "(" + DividerColumns._ID + ") ON DELETE CASCADE "
                + " );");

        // Inserting a session with an existing session_id replaces that row, so resending a
        // session updates it rather than duplicating it.
        db.execSQL("CREATE TABLE " + TABLE_NAME_SESSIONS + " ( "
                + SessionColumns._ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SessionColumns.CHECK_IN + " TEXT, "
                + SessionColumns.CHECK_OUT + " TEXT, "
                + SessionColumns.SESSION_ID + " TEXT, "
                + SessionColumns.SPOT_GROUP + " TEXT, "
                + SessionColumns.SPOT_NAME + " TEXT, "

                + SessionColumns.VENUE_ID + " TEXT, "

                + " UNIQUE ( " + SessionColumns.SESSION_ID + " ) ON CONFLICT "
                    + "REPLACE "
                + " );");

        // One row per venue id: an insert for a known venue replaces its row, which is why
        // ContentProviderDb can address venueInfo rows by venue id.
        db.execSQL("CREATE TABLE " + TABLE_NAME_VENUE_INFO + " ( "
                + GlobalVenueInfo._ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + GlobalVenueInfo.VENUE_ID + " TEXT, "
                + GlobalVenueInfo.LAST_MSG + " integer, "
                + GlobalVenueInfo.UNREAD_MSG_CNT + " integer, "
                + GlobalVenueInfo.NAME + " TEXT, "
                + " UNIQUE ( " + GlobalVenueInfo.VENUE_ID + " ) ON CONFLICT "
                + "REPLACE "
                + " );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion and newVersion are not consulted; every upgrade drops all tables, and IF
        // EXISTS makes each drop a no-op for a missing table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_ITEMS + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_GROUPS + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_CAROUSEL + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_SESSIONS + ";");

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_ORDERS + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_MESSAGES + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_ITEMS + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_DIVIDERS+ ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_VENUE_INFO+ ";");

        // Recreates the empty schema at the current version.
        onCreate(db);
    }
}
