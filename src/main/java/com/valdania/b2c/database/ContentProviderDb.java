/*
 * Exposes four tables of the app's SQLite database, items, groups, carousel and venueInfo, to
 * content resolver calls. The UriMatcher codes registered in the static block pick the table in
 * getTableName, which throws SQLException for any path it does not map, including the id forms of
 * items, groups and carousel. For venueInfo/<venueId>, query, update and delete add a venue id
 * condition, and insert returns such a URI for venueInfo rows. Each write that changes rows
 * notifies observers of the URI used, and venueInfo/# writes also notify the plain venueInfo URI.
 */
package com.valdania.b2c.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.valdania.b2c.ValdaniaApplication;

public class ContentProviderDb extends ContentProvider {

    /**
     * Match codes: odd values are the plain table paths, even values the same path followed by a
     * numeric segment.
     */
    private static final int ITEM = 1;
    private static final int ITEM_ID = 2;
    private static final int GROUP = 3;
    private static final int GROUP_ID = 4;
    private static final int CAROUSEL_VENUE = 5;
    private static final int CAROUSEL_VENUE_ID = 6;
    private static final int VENUE_INFO = 7;
    private static final int VENUE_INFO_ID = 8;

    public static final Uri CONTENT_URI_ITEMS = Uri.parse("content://"
            + "com.valdania.b2c.provider/items");

    public static final Uri CONTENT_URI_GROUPS = Uri.parse("content://"
            + "com.valdania.b2c.provider/groups");

    public static final Uri CONTENT_URI_CAROUSEL = Uri.parse("content://"
            + "com.valdania.b2c.provider/carousel");

    public static final Uri CONTENT_URI_VENUE_INFO = Uri.parse("content://"
            + "com.valdania.b2c.provider/venueInfo");

    /**
     * Must equal the authority in the CONTENT_URI constants, or the matcher will not recognize
     * them.
     */
    private static final String AUTHORITY = "com.valdania.b2c.provider";

    private static final String ITEMS_MAIN = "items";
    private static final String GROUPS_MAIN = "groups";
    private static final String CAROUSEL_MAIN = "carousel";
    private static final String VENUE_INFO_MAIN = "venueInfo";


    /**
     * Unregistered paths match NO_MATCH, which getTableName and getContentUri reject.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(AUTHORITY, ITEMS_MAIN, ITEM);
        // # matches only a numeric segment, so venueInfo/abc gets NO_MATCH.
        uriMatcher.addURI(AUTHORITY, ITEMS_MAIN + "/#", ITEM_ID);
        uriMatcher.addURI(AUTHORITY, GROUPS_MAIN, GROUP);
        uriMatcher.addURI(AUTHORITY, GROUPS_MAIN + "/#", GROUP_ID);
        uriMatcher.addURI(AUTHORITY, CAROUSEL_MAIN, CAROUSEL_VENUE);
        uriMatcher.addURI(AUTHORITY, CAROUSEL_MAIN + "/#", CAROUSEL_VENUE_ID);
        uriMatcher.addURI(AUTHORITY, VENUE_INFO_MAIN, VENUE_INFO);
        uriMatcher.addURI(AUTHORITY, VENUE_INFO_MAIN + "/#", VENUE_INFO_ID);
    }

    /**
     * Opened once in onCreate and shared by all calls.
     */
    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        database = ValdaniaApplication.getWritableDatabase(getContext());
        return true;
    }

    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        // Resolving the table first makes an unknown URI throw before any row is touched.
        String tableName = getTableName(uri);

        int uriType = uriMatcher.match(uri);
        // On venueInfo/# only the row of that venue is deleted.
        if (uriType == VENUE_INFO_ID) {
            where = DatabaseUtils.concatenateWhere(where, DatabaseColumns.GlobalVenueInfo.VENUE_ID + "=?");
            // The venue id is bound as an argument placed after any caller arguments, matching the
            // ? that concatenateWhere appended last.
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
        }

        int rowsDeleted = database.delete(tableName, where, selectionArgs);

        if (rowsDeleted > 0) {
            // Observers are notified only when rows were actually deleted.
            getContext().getContentResolver().notifyChange(uri, null);
            if (uriType == VENUE_INFO_ID) {
                getContext().getContentResolver().notifyChange(CONTENT_URI_VENUE_INFO, null);

            }
        }

        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowID = 0;
        Uri resultUri = null;

        int uriType = uriMatcher.match(uri);

        String tableName = getTableName(uri);
        // database.insert returns -1 on error, so the check below fails and null is returned.
        rowID = database.insert(tableName, "", values);

        if (rowID > 0) {
            // The new row's _id is appended to the list URI; for venueInfo its venue id, which
            // queries on venueInfo/# filter by.
            resultUri = DatabaseHelper.TABLE_NAME_VENUE_INFO.equals(tableName)
                    ? Uri.withAppendedPath(CONTENT_URI_VENUE_INFO, values.getAsString(DatabaseColumns.GlobalVenueInfo.VENUE_ID))
                    : ContentUris.withAppendedId(getContentUri(uri), rowID);
            // The single-row URI is notified first, then the URI the caller used.
            getContext().getContentResolver().notifyChange(resultUri, null);

            getContext().getContentResolver().notifyChange(uri, null);
            if (uriType == VENUE_INFO_ID) {
                getContext().getContentResolver().notifyChange(CONTENT_URI_VENUE_INFO, null);
            }

            return resultUri;
        }

        // Null tells the caller that nothing was inserted.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        int uriType = uriMatcher.match(uri);
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(getTableName(uri));

        switch (uriType) {
            case VENUE_INFO_ID:
                // The matcher's # guarantees the segment is all digits before it is joined into
                // the where text.
                queryBuilder.appendWhere(DatabaseColumns.GlobalVenueInfo.VENUE_ID + "="
                        + uri.getLastPathSegment());
                break;
            default:
                break;
        }

        Cursor cursor = queryBuilder.query(database, projection, selection,
                selectionArgs, null, null, sortOrder);
        // Ties the cursor to this URI, so notifyChange on it from the write methods marks the
        // cursor's data as changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        String tableName = getTableName(uri);

        int uriType = uriMatcher.match(uri);
        // Like queries, updates on venueInfo/# keep to the row of that venue.
        if (uriType == VENUE_INFO_ID) {
            selection = DatabaseUtils.concatenateWhere(selection, DatabaseColumns.GlobalVenueInfo.VENUE_ID + "=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
        }
        // update returns the number of rows changed, not an id.
        int updateID = database.update(tableName, values, selection, selectionArgs);

        if (updateID > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            if (uriType == VENUE_INFO_ID) {
                getContext().getContentResolver().notifyChange(CONTENT_URI_VENUE_INFO, null);
            }
        }
        return updateID;
    }

    /**
     * Maps only the plain items, groups and carousel paths and both venueInfo forms; items/#,
     * groups/#, carousel/# and unmatched URIs throw SQLException.
     */
    private String getTableName(Uri uri) {
        String tableName = null;

        switch (uriMatcher.match(uri)) {
            case ITEM:
                tableName = DatabaseHelper.TABLE_NAME_ITEMS;
                break;
            case GROUP:
                tableName = DatabaseHelper.TABLE_NAME_GROUPS;
                break;
            case CAROUSEL_VENUE:
                tableName = DatabaseHelper.TABLE_NAME_CAROUSEL;
                break;
            case VENUE_INFO:
            case VENUE_INFO_ID:
                tableName = DatabaseHelper.TABLE_NAME_VENUE_INFO;
                break;
            default:
                throw new SQLException("Unknown uri: " + uri);
        }

        return tableName;
    }

    /**
     * Same mapping as getTableName but to the public list URI; insert uses it to build the new
     * row's URI.
     */
    private Uri getContentUri(Uri uri) {
        Uri contentUri = null;

        switch (uriMatcher.match(uri)) {
            case ITEM:
                contentUri = CONTENT_URI_ITEMS;
                break;
            case GROUP:
                contentUri = CONTENT_URI_GROUPS;
                break;
            case CAROUSEL_VENUE:
                contentUri = CONTENT_URI_CAROUSEL;
                break;
            case VENUE_INFO:
            case VENUE_INFO_ID:
                contentUri = CONTENT_URI_VENUE_INFO;
                break;
            default:
                throw new SQLException("Unknown uri: " + uri);
        }

        return contentUri;
    }
}
