/*
 * Keeps the client, the check-in session and per-venue cached data in one lazily built singleton,
 * stored as JSON in the default shared preferences. Construction runs init, which restores the
 * check-in flag and, only when checked in, the session, venue name, active-actions flag and
 * check-in type. init then deletes content-provider item and group rows of other venues and starts
 * a background task that prunes cached venues missing from the carousel table. addVenueMenu,
 * addVenueWrapper, both persist methods and the pruning task synchronize on the instance around
 * the shared venue map. Session and check-in setters change only memory; clearSession, setClient
 * and the persist methods write preferences.
 */
package com.valdania.b2c.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.valdania.R;
import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.api.DateTypeAdapter;
import com.valdania.b2c.database.ContentProviderDb;
import com.valdania.b2c.utils.BitmapLruCache;
import com.valdania.b2c.utils.SharedPreferencesUtils;
import com.valdania.to.client.v01.ClientSessionTO;
import com.valdania.to.client.v01.ClientTO;
import com.valdania.to.menu.v01.MenuTO;
import com.valdania.to.operator.v01.CheckInTypeTO;
import com.valdania.to.operator.v01.VenueAllowedCheckInTypeTO;
import com.valdania.to.operator.v01.VenueBaseTO;
import com.valdania.to.operator.v01.VenueTO;
import com.valdania.to.order.v01.OrderTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Venues cache containing:
 * <ul>
 * <li>image cache
 * <li>order cache
 * <li>cached venues values
 * <li>client and check-in session
 * </ul>
 * 
 * Singleton, persisting its values as json in shared preferences.
 * 
 */
public class VenuesCache {

    private static final String TAG = "VenuesCache";

    /**
     * Order cache keyed by long, kept only in memory; each init replaces it with an empty one and
     * nothing here persists it.
     */
    private LongSparseArray<OrderTO> mOrderCache;
    /**
     * Image cache held in memory only and rebuilt empty by each init.
     */
    private BitmapLruCache mImageCache;

    private static VenuesCache instance;
    /**
     * Maps venue id to its wrapper; serialized as JSON under pref_cached_values and pruned under
     * the instance lock by the task init starts.
     */
    private HashMap<Long, VenueWrapper> venuesCachedValues;

    private ClientTO mClient;
    private Context mContext;

    /**
     * client session of user, when is checked-in.
     */
    private ClientSessionTO mSession;
    
    /*
     * Check-in type used for the current session.
     */
    private VenueAllowedCheckInTypeTO mCheckInType;
    
    
    public VenueAllowedCheckInTypeTO getCheckInType() {
        return mCheckInType;
    }

    public void setCheckInType(VenueAllowedCheckInTypeTO checkInType) {
        this.mCheckInType = checkInType;
    }


    /**
     * Restored from pref_checked_in; it decides whether init restores session fields and which
     * content-provider rows it deletes.
     */
    private boolean mIsCheckedIn;
    private String checkedVenueName;
    /**
     * Restored and persisted with the session; setting it through the setter also clears
     * mShouldRefreshAOA.
     */
    private boolean mCheckedVenueActiveActions;
    /**
     * Set to true at the end of every init and set to false only by setCheckedVenueActiveActions.
     */
    private boolean mShouldRefreshAOA;
    /**
     * Count of carousel rows read by the pruning task, assigned on that background thread; 0 until
     * the task or setCarouselSize sets it.
     */
    private int mCarouselSize;

    /**
     * True only when checked in with a non-null session whose check-in type equals AUTOMATIC;
     * checked in with a null session gives false.
     */
    public boolean isFastFoodCheckin() {
        if(mIsCheckedIn && mSession != null)
            return mSession.getCheckInTypeTO().equals(CheckInTypeTO.AUTOMATIC);
        else
            return false;
    }
    
    /**
     * Any check-in that is not fast food counts as regular, including a checked-in flag with a
     * null session, since isFastFoodCheckin returns false there.
     */
    public boolean isRegularCheckin() {
        if(mIsCheckedIn && !isFastFoodCheckin()) {
            return true;
        } else {
            return false;
        }
    }
    
    public boolean shouldRefreshAOA() {
        return mShouldRefreshAOA;
    }

    public void setShouldRefreshAOA(boolean mShouldRefresh) {
        this.mShouldRefreshAOA = mShouldRefresh;
    }

    /*
     * private constructor
     */
    private VenuesCache() {
        venuesCachedValues = new HashMap<Long, VenueWrapper>();
        mClient = null;
        mSession = null;
        mIsCheckedIn = false;
        mCheckedVenueActiveActions = false;
        // init reads preferences and resources through this context, so it must be assigned before
        // init is called below.
        mContext = ValdaniaApplication.getInstance();
        init();
    }

    /**
     * Lazily built on first use. The constructor reads ValdaniaApplication.getInstance(), so the
     * application object must exist before the first call.
     */
    public static VenuesCache getInstance() {
        if (instance == null) {
            instance = new VenuesCache();
        }
        return instance;
    }

    /**
     * Restores cached state from shared preferences.
     */
    public void init() {
        // init is public and can run again; each call discards the in-memory order and image
        // caches and reloads everything else from preferences.
        mOrderCache = new LongSparseArray<OrderTO>();
        mImageCache = new BitmapLruCache();
        venuesCachedValues = new HashMap<Long, VenueWrapper>();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        // When false, mSession, checkedVenueName and mCheckInType are not read and keep their
        // previous values, which are null on first construction.
        mIsCheckedIn = sp.getBoolean(mContext.getString(R.string.pref_checked_in), false);
        if(mIsCheckedIn) {
            String jsonValue = sp.getString(mContext.getString(R.string.pref_session), "");
            // Session dates go through DateTypeAdapter; persistValues writes with the same
            // adapter, so the stored format round-trips.
            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter())
                    .create();
            mSession = gson.fromJson(jsonValue, ClientSessionTO.class);
            checkedVenueName = sp.getString(mContext.getString(R.string.pref_checked_venue_name), "");
            mCheckedVenueActiveActions = sp.getBoolean(mContext.getString(R.string.pref_key_active_actions),
                    false);
            Gson simpleGson = new Gson();
            // Read under the same resource key that persistValues writes the check-in type to.
            mCheckInType = simpleGson.fromJson(sp.getString(ValdaniaApplication.getInstance().getString(R.string.pref_check_in_type), ""),
                    VenueAllowedCheckInTypeTO.class);
            
        }
        
        // cleaning former info
        if(!mIsCheckedIn) {
            // Not checked in, so every item and group row is deleted.
            mContext.getContentResolver().delete(ContentProviderDb.CONTENT_URI_ITEMS, null, null);
            mContext.getContentResolver().delete(ContentProviderDb.CONTENT_URI_GROUPS, null, null);
        } else {
            // Checked in: only rows whose name column equals the session venue id survive; for
            // venue 42 the selection is "name<>42", deleting rows of every other venue.
            mContext.getContentResolver().delete(ContentProviderDb.CONTENT_URI_ITEMS, 
                    "name<>"+mSession.getVenueId(), null);
            mContext.getContentResolver().delete(ContentProviderDb.CONTENT_URI_GROUPS, 
                    "name<>"+mSession.getVenueId(), null);
        }
        
        String venueStored = sp.getString(mContext.getString(R.string.pref_cached_values), "");
        Gson simpleGson = new Gson();
        // The TypeToken gives Gson the full map type, so keys come back as Long rather than
        // String.
        venuesCachedValues = simpleGson.fromJson(venueStored,
                new TypeToken<HashMap<Long, VenueWrapper>>() {
                }.getType());
        // Null means nothing usable was stored; otherwise the restored map is pruned against the
        // carousel.
        if(venuesCachedValues == null) {
            venuesCachedValues = new HashMap<Long, VenueWrapper>();
        } else {
            // drop cached venues that are no longer in the carousel
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... arg0) {
                    Log.d(TAG, "Clean triggered");
                    // Carousel venue ids, read from column 1, which is venue_id in the projection
                    // below.
                    ArrayList<Long> tmpIds = new ArrayList<Long>();
                    Cursor c = mContext.getContentResolver()
                            .query(ContentProviderDb.CONTENT_URI_CAROUSEL,
                                    new String[] {
                                            "_id", "venue_id"
                                    }, null, null, "venue_id");
                    if(c != null) {
                        if(c.getCount() > 0) {
                            c.moveToFirst();
                            while(!c.isAfterLast()) {
                                tmpIds.add(c.getLong(1));
                                c.moveToNext();
                            }
                        }
                        c.close();
                    }
                    // Keys are copied into a separate list before removal, because removing from
                    // the map while iterating its own key set would throw
                    // ConcurrentModificationException. The cache's lock keeps the main thread's
                    // changes and serialization of the map out meanwhile.
                    synchronized (VenuesCache.this) {
                        LinkedList<Long> ids = new LinkedList<Long>(venuesCachedValues.keySet());
                        for(Long id : ids) {
                            // A cached venue survives only if the carousel holds its id; carousel
                            // {1, 2} with cache {1, 3} removes 3. An empty or null cursor removes
                            // every entry.
                            if(!tmpIds.contains(id)) {
                                venuesCachedValues.remove(id);
                            }
                        }
                    }
                    // Counts every carousel row read; 0 when the cursor is null or empty.
                    mCarouselSize = tmpIds.size();
                    return null;
                }
            };

            // From Honeycomb on, AsyncTask.execute runs tasks one at a time on a shared serial
            // executor, so the thread pool is named explicitly to keep this prune from queuing
            // behind other tasks.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute(new Void[0]);
            }
        }

        // take client
        String c = sp.getString(mContext.getString(R.string.pref_client), "");
        // An empty stored string means no client; setClient and persistValues store a null client
        // that way.
        mClient = (c.contentEquals("")) ? null : new Gson().fromJson(c, ClientTO.class);
        // Every init requests an AOA refresh until setCheckedVenueActiveActions clears the flag.
        mShouldRefreshAOA = true;
    }

    /**
     * check if current user is in any venue.
     * 
     * @return boolean
     * 
     */
    public boolean isCheckedIn() {
        return mIsCheckedIn;
    }

    /**
     * set status of venue's checkin
     * 
     * 
     * @param checked
     */
    public void setCheckedIn(boolean checked) {
        // Memory only; the flag reaches preferences through persistValues or clearSession.
        mIsCheckedIn = checked;
    }

    /**
     * set session of current client.
     * 
     * @param session
     */
    public void setSession(ClientSessionTO session) {
        mSession = session;
    }

    public ClientSessionTO getSession() {
        return mSession;
    }

    public void clearSession() {
        // Clears memory and writes an empty session, allowed actions and venue name plus a false
        // check-in flag; mCheckInType and the active-actions flag are left as they are.
        setSession(null);
        setCheckedIn(false);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = sp.edit().putString(mContext.getString(R.string.pref_session), "")
                .putString(mContext.getString(R.string.pref_key_allowed_actions), "")
                .putString(mContext.getString(R.string.pref_checked_venue_name), "")
                .putBoolean(mContext.getString(R.string.pref_checked_in), false);
        // commit writes synchronously, unlike the applyCompat calls used by the other writers
        // here.
        edit.commit();
    }

    /**
     * get client from venues cache class, or null if not existent.
     * 
     * @return ClientTO
     */
    public ClientTO getClient() {
        return mClient;
    }

    /**
     * set client and store it in shared preferences.
     * 
     * @param client
     */
    public void setClient(ClientTO client) {
        this.mClient = client;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = sp.edit();
        // A null client is stored as an empty string, which init reads back as null.
        edit.putString(mContext.getString(R.string.pref_client),
                ((mClient != null) ? new Gson().toJson(mClient) : ""));
        SharedPreferencesUtils.applyCompat(edit);
    }

    public synchronized void addVenueMenu(Long venueId, MenuTO menuTO) {
        // Creates a wrapper holding only the menu when the venue is not cached yet; nothing is
        // persisted here, so it reaches preferences only through a later persist call.
        if(venuesCachedValues.containsKey(venueId)) {
            VenueWrapper wrapper = venuesCachedValues.get(venueId);
            wrapper.setMenuTO(menuTO);
        } else {
            VenueWrapper wrapper = new VenueWrapper(venueId);
            wrapper.setMenuTO(menuTO);
            venuesCachedValues.put(venueId, wrapper);
        }
    }

    /**
     * Null when the id is not cached or its wrapper has no full VenueTO, as with wrappers made by
     * addVenueMenu.
     */
    public VenueTO getVenueById(Long venueId) {
        VenueTO venueTO = null;
        if(venuesCachedValues.containsKey(venueId)) {
            VenueWrapper wrapper = venuesCachedValues.get(venueId);
            venueTO = wrapper.getVenueTO();
        }
        return venueTO;
    }

    public void setCheckedVenueName(String vName) {
        checkedVenueName = vName;
    }

    public String getCheckedVenueName() {
        return checkedVenueName;
    }

    /**
     * Add all values, stored on given venueWrapper, to cached values.<br/>
     * Note: venueWrapper.getVenueBaseTO must be set.
     * 
     * @param venueWrapper
     */
    public synchronized void addVenueWrapper(VenueWrapper venueWrapper, Long id) throws Exception {
        // Wrappers must carry a VenueBaseTO, which getVenueName and isVenueFastFoodType read;
        // otherwise a checked Exception is thrown and the map is unchanged.
        if(venueWrapper.getVenueBaseTO() == null) {
            throw new Exception("Cached wrapper has to contain VenueBaseTO");
        }
        if(venuesCachedValues.containsKey(id)) {
            venuesCachedValues.remove(id);
        }
        // Replaces any earlier wrapper for this id, including a menu stored by addVenueMenu.
        venuesCachedValues.put(id, venueWrapper);
        // put also on shared preferences
        persistCache();
    }

    /**
     * Persist cached venue values to shared preferences.
     */
    public synchronized void persistCache() {
        // Writes only the venue map; session, check-in and client values are written by
        // persistValues.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(mContext.getString(R.string.pref_cached_values),
                new Gson().toJson(venuesCachedValues));
        SharedPreferencesUtils.applyCompat(edit);
    }

    /**
     * Save session, check-in state, cached venues and client to shared preferences.
     */
    public synchronized void persistValues() {
        // Wrappers holding only a full VenueTO also get it as their base TO before saving, passed
        // where setVenueBaseTO expects a VenueBaseTO.
        for(VenueWrapper venueWrapper : venuesCachedValues.values()) {
            if(venueWrapper.getVenueBaseTO() == null && venueWrapper.getVenueTO() != null) {
                venueWrapper.setVenueBaseTO(venueWrapper.getVenueTO());
            }
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = sp.edit();
        // Session is serialized with DateTypeAdapter to match how init reads it back.
        String jsonSession = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter())
                .create().toJson(mSession);
        edit.putString(mContext.getString(R.string.pref_session), jsonSession)
                .putBoolean(mContext.getString(R.string.pref_key_active_actions), mCheckedVenueActiveActions)
                .putBoolean(mContext.getString(R.string.pref_checked_in), mIsCheckedIn)
                .putString(ValdaniaApplication.getInstance().getString(R.string.pref_check_in_type),
                        new Gson().toJson(mCheckInType))
                .putString(mContext.getString(R.string.pref_checked_venue_name), checkedVenueName);
        edit.putString(mContext.getString(R.string.pref_cached_values), new Gson().toJson(venuesCachedValues));
        edit.putString(mContext.getString(R.string.pref_client), ((mClient != null) ? new Gson().toJson(mClient) : ""));
        SharedPreferencesUtils.applyCompat(edit);
    }

    public HashMap<Long, VenueWrapper> getCachedValues() {
        // Returns the live map, so callers that change it bypass the instance lock.
        if(venuesCachedValues == null) {
            venuesCachedValues = new HashMap<Long, VenueWrapper>();
        }
        return venuesCachedValues;
    }

    /**
     * Prefers the full VenueTO name and falls back to the base TO; null when the venue is not
     * cached or neither is set.
     */
    public String getVenueName(Long venueId) {
        VenueWrapper vWrapper = venuesCachedValues.get(venueId);
        if(vWrapper != null) {
            if(vWrapper.getVenueTO() != null) {
                return vWrapper.getVenueTO().getName();
            } else if(vWrapper.getVenueBaseTO() != null) {
                return vWrapper.getVenueBaseTO().getName();
            }
        }
        return null;
    }

    public boolean isCheckedVenueActiveActions() {
        return mCheckedVenueActiveActions;
    }

    /**
     * Recording the active-actions state also marks the AOA data as not needing refresh.
     */
    public void setCheckedVenueActiveActions(boolean activeActions) {
        this.mCheckedVenueActiveActions = activeActions;
        mShouldRefreshAOA = false;
    }

    public BitmapLruCache getImageCache() {
        return mImageCache;
    }

    public LongSparseArray<OrderTO> getOrderCache() {
        return mOrderCache;
    }

    /**
     * Compares the session venue id with Long.equals, so 42L matches only a venue id of 42.
     */
    public boolean isThisVenueCheckedIn(Long venueId) {
        return (isCheckedIn() && mSession.getVenueId().equals(venueId));
    }

    public int carouselSize() {
        return mCarouselSize;
    }

    public void setCarouselSize(int carouselCount) {
        mCarouselSize = carouselCount;
    }

    /**
     * get venueId from intent, and check that is same as checked-in user.
     * 
     * @param intent
     * @return true if checked-in user already checked in the venue which is used intent.
     */
    public boolean isThisVenueCheckedIn(Intent intent) {
        if(intent != null && intent.getExtras() != null) {
            // A missing "venueId" extra defaults to 0L and is then compared as venue id 0.
            Long venueId = intent.getLongExtra("venueId", 0L);
            return isThisVenueCheckedIn(venueId);
        }
        return false;
    }

    /**
     * @param venueBaseTO
     * @return true if venue allows only fast food feature.
     */
    public boolean isVenueFastFoodType(VenueBaseTO venueBaseTO) {
        // Fast food only when exactly one check-in type is allowed and it is AUTOMATIC; a venue
        // allowing AUTOMATIC plus another type gives false.
        if((venueBaseTO != null) && (venueBaseTO.getVenueAllowedCheckInTypes() != null)
                && (venueBaseTO.getVenueAllowedCheckInTypes().size() == 1)) {
            VenueAllowedCheckInTypeTO allowedCheckInTypeTO = venueBaseTO.getVenueAllowedCheckInTypes()
                    .iterator().next();
            return allowedCheckInTypeTO.getCheckInTypeTO().equals(CheckInTypeTO.AUTOMATIC);
        } else {
            return false;
        }
    }

    /**
     * @param id
     * @return true if venue allows fast food only.
     */
    public boolean isVenueFastFoodType(Long id) {
        // A venue that is not cached, or whose wrapper lacks a base TO, is not fast food.
        VenueWrapper wrapper = venuesCachedValues.get(id);
        return (wrapper != null) ? isVenueFastFoodType(wrapper.getVenueBaseTO()) : false;
    }

}
