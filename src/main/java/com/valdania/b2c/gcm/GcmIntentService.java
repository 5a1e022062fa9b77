/*
 * Handles push messages delivered through Google Cloud Messaging on a worker thread. It works out
 * which venue a message concerns, and fetches and caches that venue's details if they are not
 * cached yet. It then acts on the notification type: it updates check-in state, unread counters,
 * menus or flags in the shared venue cache and posts a system notification. Each data message ends
 * with a broadcast carrying the notification type and any venue and session ids. The wake lock
 * taken by the starting receiver is released at the end of the call.
 */
package com.valdania.b2c.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valdania.R;
import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.api.DateTypeAdapter;
import com.valdania.b2c.api.InvalidTokenException;
import com.valdania.b2c.api.Request;
import com.valdania.b2c.api.ValdaniaMsgHandler;
import com.valdania.b2c.api.user.CheckInTask;
import com.valdania.b2c.database.ContentProviderDb;
import com.valdania.b2c.database.DatabaseColumns;
import com.valdania.b2c.model.VenueWrapper;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.ui.main.MainActivity;
import com.valdania.b2c.ui.venue.VenueActivity;
import com.valdania.to.client.v01.NotificationTypeTO;
import com.valdania.to.operator.v01.VenueTO;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Date;

public class GcmIntentService extends IntentService {

    /**
     * Notification id used when no venue is known. Otherwise the venue id itself is the id, so
     * each venue keeps one notification that newer messages replace.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Also the action of the broadcast sent after each data message, so receivers must register
     * for this exact string.
     */
    public static final String TAG = "prodGcmIntentService";
    public static final String NOTIFICATION_TYPE = "notificationType";
    /**
     * The incoming extras carry the session id as a string; the outgoing broadcast carries it
     * parsed to a long.
     */
    public static final String KEY_SESSION_ID = "clientSessionId";

    public GcmIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    /**
     * The venue wrapper is resolved, and loaded if needed, before the switch because the counter
     * and the notification title read its name. A missing or unknown notification type makes
     * valueOf throw, and the catch below logs it. No notification is shown in that case, but the
     * broadcast is still sent.
     */
    @SuppressWarnings("ResourceType")
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        String notificationType = null;
        Long venueId;
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // If it's a regular GCM message, do some work.
                notificationType = extras.getString(NOTIFICATION_TYPE);
                // A missing venueId becomes 0. While checked in, 0 is replaced by the current
                // session's venue; otherwise it stays 0, which later selects the main screen and
                // the fallback notification id.
                venueId = extras.containsKey("venueId") ? Long.parseLong(extras.getString("venueId")) : 0L;
                VenuesCache vc = VenuesCache.getInstance();
                if ((venueId == 0L) && (vc.isCheckedIn())) {
                    venueId = vc.getSession().getVenueId();
                }
                // When no wrapper is cached, a new one is created and filled from the backend.
                // That wrapper is used below even if the fetch fails, and the venue name then
                // becomes an empty string when it has no base venue object.
                VenueWrapper vw = vc.getCachedValues().get(venueId);
                if (vw == null) {
                    vw = new VenueWrapper(venueId);
                    try {
                        // The first fetch uses the user's menu-language preference, with English
                        // as the default.
                        String selectedLanguage = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_menu_language), getString(R.string.language_en));
                        String venueText = Request.getStringMethod("https://backend.example/app-be-prod/rest/client/venueService/v01/getVenueDetailById?venueId="
                                + String.valueOf(venueId)
                                + "&language=" + selectedLanguage);
                        // Gson is built with a custom Date adapter so that date fields in the
                        // venue JSON become Date values.
                        GsonBuilder gsonb = new GsonBuilder();
                        DateTypeAdapter dta = new DateTypeAdapter();
                        gsonb.registerTypeAdapter(Date.class, dta);
                        Gson gson = gsonb.create();
                        VenueTO venueTO = gson.fromJson(venueText, VenueTO.class);
                        if (venueTO != null) {
                            CheckInTask.setupLanguage(venueTO, vw, null, ValdaniaApplication.getInstance());
                        }

                        // When setupLanguage leaves the wrapper on a different language than the
                        // preference, the venue is fetched again in the wrapper's language code,
                        // upper-cased, and that result replaces the first one.
                        if (!vw.getLanguageCode().contentEquals(selectedLanguage)) {
                            venueText = Request.getStringMethod("https://backend.example/app-be-prod/rest/client/venueService/v01/getVenueDetailById?venueId="
                                    + venueId
                                    + "&language=" + vw.getLanguageCode().toUpperCase());
                            venueTO = gson.fromJson(venueText, VenueTO.class);
                        }
                        // The same object is stored as both base and full venue data, then the
                        // wrapper is cached and persisted, so later messages for this venue skip
                        // the fetch.
                        vw.setVenueBaseTO(venueTO);
                        vw.setVenueTO(venueTO);
                        vc.addVenueWrapper(vw, venueId);
                        vc.persistCache();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InvalidTokenException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                try {
                    NotificationTypeTO type = NotificationTypeTO.valueOf(notificationType);
                    String venueName = vw.getVenueBaseTO() == null ? "" : vw.getVenueBaseTO().getName();
                    Log.e("eee", "venueName: " + venueName);
                    // 0 means there is no current session; incUnreadMSgCnt turns it into -1 before
                    // passing it on.
                    long sessionId = VenuesCache.getInstance().getSession() != null ? VenuesCache.getInstance().getSession().getId() : 0L;

                    // Types that carry a message extra URL-decode it, bump the venue's unread
                    // counter and show it. REFRESH_DATA and the checkout and warning types
                    // otherwise show a fixed localized text without touching the counter. The
                    // default case shows nothing without a message.
                    switch (type) {
                        case REFRESH_DATA:
                            if (extras.containsKey("message")) {
                                String message = URLDecoder.decode(extras.getString("message"), "UTF-8");
                                incUnreadMSgCnt(venueId, venueName, sessionId);
                                sendNotification(message, venueId);
                            } else {
                                sendNotification(getString(R.string.new_messages), venueId);
                            }
                            break;
                        case CHECKOUT_BY_SERVICE_MANAGER:
                            // The session is cleared and persisted before notifying. sessionId was
                            // read above, so the counter still gets the old session id.
                            VenuesCache.getInstance().setCheckedIn(false);
                            if (ValdaniaApplication.getInstance() != null) {
                                vc.clearSession();
                                vc.persistValues();
                            }
                            if (extras.containsKey("message")) {
                                String message = URLDecoder.decode(extras.getString("message"), "UTF-8");
                                incUnreadMSgCnt(venueId, venueName, sessionId);
                                sendNotification(message, venueId);
                            } else {
                                sendNotification(getString(R.string.check_out_by_service_manager), venueId);
                            }
                            break;
                        case RELOAD_MENU:
                            // The menu for the venue in the extras, or else for the current
                            // session's venue, is set to null; with neither, nothing changes.
                            if (extras.containsKey("venueId")) {
                                // GCM extras carry the venue id as a string
                                vc.addVenueMenu(Long.parseLong(extras.getString("venueId")), null);
                            } else if (vc.isCheckedIn()) {
                                vc.addVenueMenu(vc.getSession().getVenueId(), null);
                            }
                            break;
                        case AUTOMATIC_CHECKOUT:
                            VenuesCache.getInstance().setCheckedIn(false);
                            if (ValdaniaApplication.getInstance() != null) {
                                vc.clearSession();
                                vc.persistValues();
                            }
                            if (extras.containsKey("message")) {
                                String message = URLDecoder.decode(extras.getString("message"), "UTF-8");
                                incUnreadMSgCnt(venueId, venueName, sessionId);
                                sendNotification(message, venueId);
                            } else {
                                sendNotification(getString(R.string.automatic_checkout), venueId);
                            }
                            break;
                        case AUTOMATIC_CHECKOUT_WARNING:
                            if (extras.containsKey("message")) {
                                String message = URLDecoder.decode(extras.getString("message"), "UTF-8");
                                incUnreadMSgCnt(venueId, venueName, sessionId);
                                sendNotification(message, venueId);
                            } else {
                                sendNotification(getString(R.string.checkout_warning), venueId);
                            }
                            break;
                        case RELOAD_VENUE:
                            // Only marks the cached wrapper; no notification is shown.
                            vw.setVenueTOInvalid();
                            break;
                        case CHECK_ACTIVE_OPERATIONS_ALLOWED:
                            // Acts only while checked in. It sets the refresh flag, asks the
                            // backend with the session token whether active operations are
                            // allowed, and stores the answer. Any reply other than true, after
                            // trimming, becomes false.
                            if (vc.isCheckedIn()) {
                                vc.setShouldRefreshAOA(true);
                                try {
                                    String areAllowed = Request.getStringMethod("https://backend.example/app-be-prod/rest/client/venueService/v01/areActiveOperationsAllowed?sessionToken="
                                            + vc.getSession().getSessionToken()).trim().toLowerCase();
                                    vc.setCheckedVenueActiveActions(Boolean.parseBoolean(areAllowed));
                                    vc.persistCache();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        default:
                            if (extras.containsKey("message")) {

                                String message = URLDecoder.decode(extras.getString("message"), "UTF-8");
                                incUnreadMSgCnt(venueId, venueName, sessionId);
                                sendNotification(message, venueId);
                            }
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }

                // Sent for every data message, whatever the switch did. Ids are added only when
                // present in the incoming extras, so a venue id taken from the current session is
                // not broadcast.
                Intent i = new Intent(TAG);
                i.putExtra(NOTIFICATION_TYPE, notificationType);
                if (extras.containsKey("venueId")) {
                    i.putExtra("venueId", Long.parseLong(extras.getString("venueId")));
                }
                if (extras.containsKey(KEY_SESSION_ID)) {
                    i.putExtra(KEY_SESSION_ID, Long.parseLong(extras.getString(KEY_SESSION_ID)));
                }

                sendBroadcast(i);
            }
        }
        // Runs for empty extras and non-data message types too, releasing the wake lock the
        // receiver took.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Passes a venue-history request with the session id (-1 for none) to a new message handler.
     * It then reads the venue's unread count through the content provider, adds one and writes it
     * back with the venue name and the current time. For example, a stored count of 2 becomes 3,
     * and a venue with no row starts at 0 and becomes 1.
     */
    private void incUnreadMSgCnt(Long venueId, String venueName, long sessionId) {
        sessionId = sessionId == 0 ? -1 : sessionId;
        Bundle callParams = new Bundle();
        callParams.putLong("venueId", venueId);
        callParams.putLong("sessionId", sessionId);
        callParams.putInt("msgType", ValdaniaMsgHandler.MSG_GET_VENUE_HISTORY);
        new ValdaniaMsgHandler().handleMsg(callParams);

        Cursor c = getContentResolver().query(ContentProviderDb.CONTENT_URI_VENUE_INFO, DatabaseColumns.VENUE_INFO_PROJECTION, "info_venue_id=?", new String[]{String.valueOf(venueId)}, null);
        int cnt = 0;
        if (c != null) {
            if (c.moveToFirst()) {
                cnt = c.getInt(c.getColumnIndex("info_unread_msg_cnt"));
            }
            c.close();
        }
        cnt++;
        ContentValues cv = new ContentValues();
        cv.put("info_venue_id", venueId);
        cv.put("info_name", venueName);
        cv.put("info_unread_msg_cnt", cnt);
        cv.put("info_last_msg", System.currentTimeMillis());
        getContentResolver().insert(Uri.withAppendedPath(ContentProviderDb.CONTENT_URI_VENUE_INFO, String.valueOf(venueId)), cv);
    }

    /**
     * A tap opens the main screen when there is no venue and no check-in. Otherwise it opens the
     * venue screen on its messages tab, with SINGLE_TOP so an instance already on top is reused.
     * The title is the cached venue's name when known, else the app name.
     */
    private void sendNotification(String msg, Long venueId) {
        NotificationManager mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent;
        PendingIntent contentIntent;
        if ((!VenuesCache.getInstance().isCheckedIn()) && (venueId == 0L)) {
            intent = new Intent(this, MainActivity.class);

            contentIntent = PendingIntent.getActivity(this, 0,
                    intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent = new Intent(this, VenueActivity.class);
            intent.putExtra("venueId", venueId);
            intent.putExtra("tab_idx", VenueActivity.MESSAGE_TAB_IDX);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            contentIntent = PendingIntent.getActivity(this, 0,
                    intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        String notificationTitle = this.getString(R.string.app_name);
        VenuesCache vc = VenuesCache.getInstance();
        VenueWrapper vw = vc.getCachedValues().get(venueId);
        if ((vw != null) && (vw.getVenueBaseTO() != null)) {
            notificationTitle = vw.getVenueBaseTO().getName();
        }
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_logo)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                                R.drawable.ic_launcher))
                        .setContentTitle(notificationTitle)
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        // The venue id cast to int keeps its low 32 bits, so venue 42 posts under id 42 and
        // replaces that venue's earlier notification.
        mNotificationManager.notify(venueId == 0L ? NOTIFICATION_ID : (int) venueId.longValue(), mBuilder.build());
    }
}
