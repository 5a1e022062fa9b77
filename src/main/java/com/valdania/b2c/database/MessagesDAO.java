/*
 * Stores a client's check-in sessions, and the messages, actions and orders tied to them, in the
 * app's SQLite database, and reads them back as cursors or a bundle. Each write method takes
 * server transfer objects plus the owning session and turns each item into a row keyed by that
 * session's id. When the source gives no sender name, one is filled in from the shared venue
 * cache. Actions become synthetic rows in the messages table, so that table holds both real
 * messages and action events. Dates are written as text in one fixed pattern, which the
 * latest-session read parses back, so both sides must keep using the same pattern.
 */
package com.valdania.b2c.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;

import com.valdania.R;
import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.model.VenueWrapper;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.utils.TextViewUtils;
import com.valdania.to.action.v01.ActionTO;
import com.valdania.to.client.v01.ClientSessionTO;
import com.valdania.to.client.v01.ClientTO;
import com.valdania.to.client.v01.CodeBookTO;
import com.valdania.to.message.v01.MessageTO;
import com.valdania.to.message.v01.MessageTypeTO;
import com.valdania.to.order.v01.OrderTO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;

public class MessagesDAO {

    /**
     * Used both to write and to parse check-in, check-out and message dates. The fields run from
     * year down to seconds and are zero-padded, so sorting the stored text also sorts by time,
     * which the check_in DESC order in getLatestSessionInfo relies on.
     */
    public static final String DATABASE_DATE_FORMAT = "yyyy-MM-dd-HH-mm-ss";
    /**
     * Writable handle obtained once in the constructor and shared by every query, insert and
     * delete in this class.
     */
    private SQLiteDatabase mDb;

    public MessagesDAO() {

        mDb = ValdaniaApplication.getWritableDatabase(ValdaniaApplication.getInstance());
    }

    /**
     * Removes the session row and every message row of that session, including the rows made from
     * actions; rows in the orders table for this session are not touched.
     */
    public void deleteSession(Long session_id) {
        mDb.delete("sessions", "session_id=" + session_id, null);
        mDb.delete("messages", "session_id=?", new String[]{String.valueOf(session_id)});
    }

    /**
     * Inserts one row per session. check_out is left out when absent, so the column stays null,
     * and getLatestSessionInfo checks for that null before parsing. The spot and its group must be
     * non-null because their names are read without checks.
     */
    public void addSession(ClientSessionTO session) {
        ContentValues cv = new ContentValues();
        SimpleDateFormat sdf = new SimpleDateFormat(DATABASE_DATE_FORMAT);
        cv.put("check_in", sdf.format(session.getCheckIn()));

        if (session.getCheckOut() != null) {
            cv.put("check_out", sdf.format(session.getCheckOut()));
        }
        cv.put("session_id", session.getId());
        cv.put("spot_group", session.getSpot().getSpotGroup().getName());
        cv.put("spot_name", session.getSpot().getName());
        cv.put("venue_id", session.getVenueId());
        mDb.insert("sessions", null, cv);
    }

    /**
     * Writes one messages row per transfer object, all tagged with the given session's id; a null
     * collection writes nothing. is_client is 1 only for CLIENT messages and 0 for every other
     * type.
     */
    public void addMessages(Collection<MessageTO> messages, ClientSessionTO session) {
        if (messages != null) {
            SimpleDateFormat sdf = new SimpleDateFormat(DATABASE_DATE_FORMAT);
            // One ContentValues is reused across the loop, so clear() at the top of each pass
            // keeps values from the previous message out of the next insert.
            ContentValues cv = new ContentValues();
            for (MessageTO messageTO : messages) {

                cv.clear();
                cv.put("message_date", sdf.format(messageTO.getCreatedTime()));
                String messageFrom;
                // Sender name by type. Manager messages use the manager's name, or the enum name
                // when it is null. Client messages use the cached client's nickname, then the
                // first name, then a guest label plus a hashed session id. System messages use the
                // venue's cached name or the localized system label, and any other type gets the
                // system label.
                switch (messageTO.getMessageType()) {
                    case SERVICE_MANAGER:
                        messageFrom = messageTO.getServiceManagerName();
                        if (messageFrom == null) {
                            messageFrom = MessageTypeTO.SERVICE_MANAGER.toString();
                        }
                        break;
                    case CLIENT:
                        messageFrom = null;
                        if (VenuesCache.getInstance().getClient() != null) {
                            ClientTO clientTO = VenuesCache.getInstance().getClient();
                            messageFrom = clientTO.getNickname();
                            // An empty nickname counts as missing but an empty first name is kept,
                            // so the guest fallback below runs only when the first name is null or
                            // no client is cached.
                            if ((messageFrom == null) || (messageFrom.contentEquals(""))) {
                                messageFrom = clientTO.getFirstName();
                            }
                        }
                        if (messageFrom == null) {
                            messageFrom = ValdaniaApplication.getInstance().getString(R.string.guest) + " " + TextViewUtils.getClientHashedId(messageTO.getClientSessionId());
                        }
                        break;
                    case SYSTEM:
                    case SYSTEM_TO_CLIENT:
                        // Takes the venue from the session argument, not from the message itself.
                        messageFrom = VenuesCache.getInstance().getVenueName(session.getVenueId());
                        if (messageFrom == null || messageFrom.isEmpty()) {
                            messageFrom = ValdaniaApplication.getInstance().getString(R.string.system);
                        }

                        break;
                    default:
                        messageFrom = ValdaniaApplication.getInstance().getString(R.string.system);
                        break;
                }
                cv.put("message_from", messageFrom);
                cv.put("is_client", (MessageTypeTO.CLIENT.equals(messageTO.getMessageType())) ? 1 : 0);
                cv.put("session_id", session.getId());
                cv.put("message_text", messageTO.getText());
                mDb.insert("messages", null, cv);
            }
        }
    }

    /**
     * Turns each action into up to two synthetic message rows: a client-side row at its created
     * time and a manager-side row at its processed time. Each row is skipped when its time is
     * null, and both carry is_processed = 1. The action name comes from the code book of the
     * session's venue in the cache. It is an empty string when that venue or that action code is
     * not cached.
     */
    public void addActions(Collection<ActionTO> actions, ClientSessionTO session) {
        if (actions != null) {
            SimpleDateFormat sdf = new SimpleDateFormat(DATABASE_DATE_FORMAT);
            for (ActionTO action : actions) {
                String actionName;
                CodeBookTO actionWrapper = null;
                VenueWrapper vw = VenuesCache.getInstance().getCachedValues().get(session.getVenueId());
                if (vw != null) {
                    actionWrapper = vw.getAction(action.getActionTypeCode());
                }
                if (actionWrapper == null) {
                    actionName = "";
                } else {
                    actionName = actionWrapper.getName();
                }

                if (action.getCreatedTime() != null) {
                    ContentValues cv = new ContentValues();

                    cv.put("session_id", session.getId());
                    cv.put("message_date", sdf.format(action.getCreatedTime()));
                    cv.put("is_processed", 1);


                    String messageFrom = null;

                    if (VenuesCache.getInstance().getClient() != null) {
                        ClientTO clientTO = VenuesCache.getInstance().getClient();
                        messageFrom = clientTO.getNickname();
                        if ((messageFrom == null) || (messageFrom.contentEquals(""))) {
                            messageFrom = clientTO.getFirstName();
                        }
                    }
                    // Guest fallback: the guest label and a space, then the hashed id of the
                    // currently cached session while checked in. A checked-out user gets the label
                    // with a trailing space. Any exception here falls back to the bare guest
                    // label.
                    if (messageFrom == null) {
                        try {
                            messageFrom = ValdaniaApplication.getInstance().getString(R.string.guest) + " ";
                            messageFrom += VenuesCache.getInstance().isCheckedIn() ? TextViewUtils.getClientHashedId(VenuesCache.getInstance().getSession().getId()) : "";
                        } catch (Exception e) {
                            e.printStackTrace();
                            messageFrom = ValdaniaApplication.getInstance().getString(R.string.guest);
                        }
                    }
                    cv.put("message_from", messageFrom);
                    cv.put("is_client", 1);

                    // The created and processed rows use two different string resources, each
                    // formatted with the action name.
                    cv.put("message_text", String.format(ValdaniaApplication.getInstance().getString(R.string.action_created_format), actionName));
                    mDb.insert("messages", null, cv);
                }
                if (action.getProcessedTime() != null) {
                    ContentValues cv = new ContentValues();

                    cv.put("session_id", session.getId());
                    cv.put("message_date", sdf.format(action.getProcessedTime()));
                    cv.put("is_processed", 1);
                    cv.put("is_client", 0);
                    cv.put("message_from",
                            action.getServiceManagerName() == null ? MessageTypeTO.SERVICE_MANAGER.toString() : action.getServiceManagerName());
                    cv.put("message_text", String.format(ValdaniaApplication.getInstance().getString(R.string.action_created), actionName));
                    mDb.insert("messages", null, cv);
                }

            }
        }
    }

    /**
     * Stores each order that has a created time as an order_id and session_id link row, and puts
     * the full object into the shared in-memory order cache. Orders without a created time are
     * neither cached nor stored, and a null collection does nothing.
     */
    public void addOrders(Collection<OrderTO> orders, ClientSessionTO session) {
        if (orders != null) {
            for (OrderTO orderTO : orders) {
                if (orderTO.getCreatedTime() != null) {
                    ContentValues cv = new ContentValues();
                    cv.put("order_id", orderTO.getId());
                    cv.put("session_id", session.getId());
                    LongSparseArray<OrderTO> orderTOs = VenuesCache.getInstance().getOrderCache();
                    // Removing the id first, then putting the order, leaves exactly the latest
                    // copy under this id in the cache.
                    orderTOs.delete(orderTO.getId());
                    orderTOs.put(orderTO.getId(), orderTO);

                    mDb.insert("orders", null, cv);
                }
            }
        }
    }

    /**
     * Returns an open cursor that the caller must close. No sort order is given, so rows come back
     * in no guaranteed order; the same holds for the two fetch methods below.
     */
    public Cursor fetchSessions(Long venue_id) {
        return mDb.query("sessions", DatabaseColumns.SESSION_PROJECTION, "venue_id=" + venue_id, null, null, null, null);
    }

    public Cursor fetchOrders(Long session_id) {
        return mDb.query("orders", DatabaseColumns.ORDER_PROJECTION, "session_id=" + session_id, null, null, null, null);
    }

    public Cursor fetchMessages(Long session_id) {
        return mDb.query("messages", DatabaseColumns.MESSAGES_PROJECTION, "session_id=" + session_id, null, null, null, null);
    }

    /**
     * Reads the newest session for a venue and returns its check-in and check-out as Date values,
     * plus spot name and spot group, in a bundle. Returns null when the venue has no sessions. The
     * LIMIT is appended to the orderBy argument, so SQLite returns the single row with the highest
     * check_in text. A date that fails to parse is left out of the bundle and the call still
     * succeeds.
     */
    @SuppressWarnings("ResourceType")
    public Bundle getLatestSessionInfo(Long venue_id) {
        Bundle bundle = null;
        Cursor c = mDb.query("sessions", DatabaseColumns.SESSION_PROJECTION, "venue_id=" + venue_id, null, null, null, "check_in DESC LIMIT 1");
        if (c != null) {
            if (c.moveToFirst()) {
                bundle = new Bundle();
                SimpleDateFormat sdf = new SimpleDateFormat(DATABASE_DATE_FORMAT);
                String temp = c.getString(c.getColumnIndex("check_in"));
                if (temp != null) {
                    try {
                        bundle.putSerializable("check_in", sdf.parse(temp));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                temp = c.getString(c.getColumnIndex("check_out"));
                if (temp != null) {
                    try {
                        bundle.putSerializable("check_out", sdf.parse(temp));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                bundle.putSerializable("spot_name", c.getString(c.getColumnIndex("spot_name")));
                bundle.putSerializable("spot_group", c.getString(c.getColumnIndex("spot_group")));

            }
            // Closed here because the cursor never leaves this method.
            c.close();
        }

        return bundle;
    }

}
