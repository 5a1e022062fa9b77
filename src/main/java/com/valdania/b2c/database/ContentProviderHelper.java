/*
 * Keeps the order cart in two tables: each items row is one unit of a menu item and points to a
 * groups row by group id, and each group belongs to a venue. Adding reuses the group of the newest
 * matching item or creates a group through the provider; removing deletes item rows and then every
 * group left with no items. Some writes go through ContentProviderDb and notify observers, while
 * others go straight to the writable database and send no notification unless notifyChange is
 * called here. getInstance creates one shared instance on the application context.
 */
package com.valdania.b2c.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valdania.b2c.ValdaniaApplication;

public class ContentProviderHelper {
    private Context mContext;

    /**
     * Created on the first getInstance call and never cleared here.
     */
    private static ContentProviderHelper instance;

    private ContentProviderHelper(Context ctx) {
        mContext = ctx;
    }

    public static ContentProviderHelper getInstance() {

        if (instance == null)
            instance = new ContentProviderHelper(ValdaniaApplication.getInstance());

        return instance;
    }

    // Removes the latest item with this menu id; returns its group id, or 0 if none was found.
    public Long removeOrderItem(Long menuItemId)
    {
        ContentResolver cr = mContext.getContentResolver();

        Long groupID = 0L;
        Long itemsID = 0L;

        // The sort string carries LIMIT 1, so only the item with the highest _id, the newest one,
        // for this menu id is read, across all venues.
        Cursor items = cr.query(
                    ContentProviderDb.CONTENT_URI_ITEMS,
                    new String[]{DatabaseColumns.OrderItemColumns._ID, DatabaseColumns.OrderItemColumns.GROUP},
                    DatabaseColumns.OrderItemColumns.MENU_ITEM_ID + "=" + menuItemId,
                    null,
                    DatabaseColumns.OrderItemColumns._ID + " DESC LIMIT 1"
        );

        if (items != null) {
            if (items.getCount() > 0) {
                items.moveToFirst();
                // Positions 0 and 1 follow the projection: _id, then group id.
                itemsID = items.getLong(0);
                groupID = items.getLong(1);

                SQLiteDatabase db = ValdaniaApplication.getWritableDatabase(mContext);

                // Deleted directly on the database, so no change notification is sent for the
                // items URI.
                db.delete(DatabaseHelper.TABLE_NAME_ITEMS, DatabaseColumns.OrderItemColumns._ID + "=" + itemsID, null);

                // Deleted through the provider, so CONTENT_URI_GROUPS observers hear of it when
                // any group is removed; the condition removes every group, of any venue, that no
                // items row points to.
                cr.delete(
                        ContentProviderDb.CONTENT_URI_GROUPS,
                        "NOT EXISTS(SELECT NULL FROM " + DatabaseHelper.TABLE_NAME_ITEMS + " WHERE " +
                                DatabaseHelper.TABLE_NAME_ITEMS + "." + DatabaseColumns.OrderItemColumns.GROUP + "=" +
                                DatabaseHelper.TABLE_NAME_GROUPS + "." + DatabaseColumns.OrderGroupColumns._ID + ")",
                        null
                );

            }
            items.close();
        }

        // 0 when no item matched or the query returned null.
        return groupID;
    }

    /**
     * Removes one unit: the newest item with this menu id in this group. If none exists, MAX
     * yields NULL, _id=NULL matches nothing and items stays 0. Returns whether any group was
     * deleted, for example because this was the last item of its group.
     */
    public boolean removeOrderItem(Long menuItemId, Long groupID, boolean needNotifyItems)
    {
        SQLiteDatabase db = ValdaniaApplication.getWritableDatabase(mContext);

        int items = 0;
        items = db.delete(
                    DatabaseHelper.TABLE_NAME_ITEMS,
                    DatabaseColumns.OrderItemColumns._ID + "=(SELECT MAX(" + DatabaseColumns.OrderItemColumns._ID + ") FROM " + DatabaseHelper.TABLE_NAME_ITEMS + " WHERE " + DatabaseColumns.OrderItemColumns.GROUP + "=" + groupID +
                    " AND " + DatabaseColumns.OrderItemColumns.MENU_ITEM_ID + "=" + menuItemId
                    + ")",
                    null
            );

        // Runs even when no item was removed, so groups left empty by earlier writes are cleared
        // too.
        int groups = db.delete(
                        DatabaseHelper.TABLE_NAME_GROUPS,
                        "NOT EXISTS(SELECT NULL FROM " + DatabaseHelper.TABLE_NAME_ITEMS + " WHERE " +
                                DatabaseHelper.TABLE_NAME_ITEMS + "." + DatabaseColumns.OrderItemColumns.GROUP + "=" +
                                DatabaseHelper.TABLE_NAME_GROUPS + "." + DatabaseColumns.OrderGroupColumns._ID + ")",
                        null
                );

        ContentResolver cr = mContext.getContentResolver();

        // needNotifyItems false leaves observers of the items URI unaware of the deletion.
        if ((items > 0) && needNotifyItems)
            cr.notifyChange(ContentProviderDb.CONTENT_URI_ITEMS, null);
        if (groups > 0)
            cr.notifyChange(ContentProviderDb.CONTENT_URI_GROUPS, null);

        return groups > 0;
    }

    public boolean removeOrderItem(Long menuItemId, Long groupID)
    {
        // Notifies items observers by default.
        return removeOrderItem(menuItemId, groupID, true);
    }

    /**
     * Inserts through the provider, so observers of the items URI are notified; the group id is
     * stored as given, without a check that the group exists.
     */
    public void addOrderItem(Long venueID, Long menuId, Long groupID)
    {
        ContentResolver cr = mContext.getContentResolver();

        ContentValues cv = new ContentValues();

        cv.put(DatabaseColumns.OrderItemColumns.MENU_ITEM_ID, menuId);
        cv.put(DatabaseColumns.OrderItemColumns.VENUE_ID, String.valueOf(venueID));
        cv.put(DatabaseColumns.OrderItemColumns.GROUP, groupID);

        cr.insert(ContentProviderDb.CONTENT_URI_ITEMS, cv);
    }

    /**
     * Adds one unit of a menu item to a venue's cart and returns its group id: the group of the
     * newest item with the same venue and menu id is reused, otherwise a new group is created. A
     * first add of menu 7 creates a group; the next add of 7 finds that item and joins its group.
     */
    public Long incOrderItem(Long venueID, Long menuId) {

        SQLiteDatabase db = ValdaniaApplication.getWritableDatabase(mContext);

        Long groupID = 0L;

        Cursor items = mContext.getContentResolver().query(
                ContentProviderDb.CONTENT_URI_ITEMS,
                new String[]{DatabaseColumns.OrderItemColumns._ID,
                        DatabaseColumns.OrderItemColumns.GROUP},
                DatabaseColumns.OrderItemColumns.VENUE_ID + "=" + venueID + " AND "
                        + DatabaseColumns.OrderItemColumns.MENU_ITEM_ID + "=" + menuId,
                null,
                DatabaseColumns.OrderItemColumns._ID + " DESC LIMIT 1"
        );

        if (items != null && items.getCount() > 0) {
            items.moveToFirst();
            groupID = items.getLong(items.getColumnIndex(DatabaseColumns.OrderItemColumns.GROUP));
            items.close();
        } else {
            if (items != null)
                items.close();

            ContentValues cv = new ContentValues();

            cv.put(DatabaseColumns.OrderGroupColumns.VENUE_ID, String.valueOf(venueID));

            // The new group's id is taken from the URI the provider returns, which ends with the
            // row id.
            groupID = ContentUris.parseId(ValdaniaApplication.getInstance().getContentResolver().insert(ContentProviderDb.CONTENT_URI_GROUPS, cv));
        }

        ContentValues cv = new ContentValues();

        cv.put(DatabaseColumns.OrderItemColumns.MENU_ITEM_ID, menuId);
        cv.put(DatabaseColumns.OrderItemColumns.VENUE_ID, String.valueOf(venueID));
        cv.put(DatabaseColumns.OrderItemColumns.GROUP, groupID);

        // Inserted directly into the database, so the items URI is not notified; only a new group
        // triggers a notification.
        db.insert(DatabaseHelper.TABLE_NAME_ITEMS, null, cv);

        return groupID;
    }

    /**
     * Runs the same lookup and insert steps as incOrderItem.
     */
    public Long addOrderItem(Long venueID, Long menuId) {
        SQLiteDatabase db = ValdaniaApplication.getWritableDatabase(mContext);

        Long groupID = 0L;

        Cursor items = mContext.getContentResolver().query(
                ContentProviderDb.CONTENT_URI_ITEMS,
                new String[]{DatabaseColumns.OrderItemColumns._ID,
                        DatabaseColumns.OrderItemColumns.GROUP},
                DatabaseColumns.OrderItemColumns.VENUE_ID + "=" + venueID + " AND "
                        + DatabaseColumns.OrderItemColumns.MENU_ITEM_ID + "=" + menuId,
                null,
                DatabaseColumns.OrderItemColumns._ID + " DESC LIMIT 1"
        );

        if (items != null && items.getCount() > 0) {
            items.moveToFirst();
            groupID = items.getLong(items.getColumnIndex(DatabaseColumns.OrderItemColumns.GROUP));
            items.close();
        } else {
            if (items != null)
                items.close();

            ContentValues cv = new ContentValues();

            cv.put(DatabaseColumns.OrderGroupColumns.VENUE_ID, String.valueOf(venueID));

            groupID = ContentUris.parseId(ValdaniaApplication.getInstance().getContentResolver().insert(ContentProviderDb.CONTENT_URI_GROUPS, cv));
        }

        ContentValues cv = new ContentValues();

        cv.put(DatabaseColumns.OrderItemColumns.MENU_ITEM_ID, menuId);
        cv.put(DatabaseColumns.OrderItemColumns.VENUE_ID, String.valueOf(venueID));
        cv.put(DatabaseColumns.OrderItemColumns.GROUP, groupID);

        db.insert(DatabaseHelper.TABLE_NAME_ITEMS, null, cv);

        return groupID;
    }

    /**
     * Deletes every item with this menu id, in all venues and groups, directly on the database,
     * then removes groups left empty through the provider; observers of the items URI are not
     * notified.
     */
    public void removeAllOrderItems(long menuID) {
        ContentResolver cr = mContext.getContentResolver();

        SQLiteDatabase db = ValdaniaApplication.getWritableDatabase(mContext);

        db.delete(DatabaseHelper.TABLE_NAME_ITEMS, DatabaseColumns.OrderItemColumns.MENU_ITEM_ID + "=" + String.valueOf(menuID), null);

        cr.delete(
                ContentProviderDb.CONTENT_URI_GROUPS,
                "NOT EXISTS(SELECT NULL FROM " + DatabaseHelper.TABLE_NAME_ITEMS + " WHERE " +
                        DatabaseHelper.TABLE_NAME_ITEMS + "." + DatabaseColumns.OrderItemColumns.GROUP + "=" +
                        DatabaseHelper.TABLE_NAME_GROUPS + "." + DatabaseColumns.OrderGroupColumns._ID + ")",
                null
        );
    }
}
