/*
 * Routes message bundles by their integer "msgType" to the order, venue or user sub-handler, or to
 * one of its own private methods, and returns the resulting bundle. The private handlers make
 * blocking HTTP calls through Request, parse the JSON with Gson and update the shared VenuesCache
 * singleton and the default shared preferences. Each one writes its result into the same bundle it
 * receives and signals success by putting ErrorCodes.OK under "errorCode"; on most failures that
 * key is left unset and the exception is only printed. Callers such as RetrieveDeletedService
 * build a bundle, call handleMsg and read "errorCode" and "data" from the result.
 */
package com.valdania.b2c.api;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valdania.R;
import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.api.user.CheckInTask;
import com.valdania.b2c.database.ContentProviderDb;
import com.valdania.b2c.model.VenueWrapper;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.utils.DeviceInfo;
import com.valdania.b2c.utils.GeofenceHelper;
import com.valdania.to.ResultStatusTO;
import com.valdania.to.client.v01.ClientSessionTO;
import com.valdania.to.client.v01.ClientTO;
import com.valdania.to.client.v01.CodeBookListTO;
import com.valdania.to.client.v01.NotificationTypeTO;
import com.valdania.to.menu.v01.MenuTO;
import com.valdania.to.operator.v01.VenueTO;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Date;

public class ValdaniaMsgHandler {

	/**
	 * Values callers put under "msgType"; each must stay distinct because handleMsg switches on
	 * them.
	 */
	public static final int MSG_CALCULATE_PRICE = 1;
	public static final int MSG_CREATE_ACTION_REQUEST = 2;
	public static final int MSG_CREATE_MESSAGE = 3;	
	public static final int MSG_CREATE_ORDER = 4;
	public static final int MSG_GET_ORDER_SUMMARY = 5;
	public static final int MSG_GET_VENUE_HISTORY = 6;
	public static final int MSG_CHANGE_LANGUAGE = 7;
	public static final int MSG_CHANGE_DEFAULT_LANGUAGE = 8;
	public static final int MSG_SIGN_OUT = 9;
	public static final int MSG_CHECK_OUT = 10;
	public static final int MSG_CHECK_VERSION = 11;
	public static final int MSG_GET_MENU_ITEM_DETAIL = 12;
	public static final int MSG_GET_MENU = 13;
	public static final int MSG_GET_VENUE_DETAIL = 14;	
	public static final int MSG_SEARCH_VENUES = 15;	
	public static final int MSG_REGISTER_TERMINAL = 16;	
	public static final int MSG_SEARCH_NEAREST_VENUES = 17;	
	public static final int MSG_GET_SPOT_GROUPS = 18;
	public static final int MSG_CHECK_IN_USING_SPOT_ID = 19;
	public static final int MSG_CHANGE_SPOT = 20;
	public static final int MSG_RECENT_VENUES = 21;
	public static final int MSG_CLEAR_UNREAD_MSGS = 22;
	public static final int MSG_FACEBOOK_SIGN_IN = 23;
	
	/**
	 * Sub-handlers are created once per instance and reused across calls.
	 */
	private OrderMsgHandler mOrderMsgHandler = new OrderMsgHandler();
	private VenueMsgHandler mVenueMsgHandler = new VenueMsgHandler();
	private UserMsgHandler mUserMsgHandler = new UserMsgHandler();
	
	/**
	 * A msgType with no case, including the 0 read from a missing key, returns the input bundle
	 * unchanged. Example: RetrieveDeletedService sends 12, which goes to getMenuItemDetail.
	 */
	public Bundle handleMsg(final Bundle msgData) {
		Bundle retData = msgData;
		int msgType = msgData.getInt("msgType");

		switch (msgType) {
		case MSG_CALCULATE_PRICE:
			retData = mOrderMsgHandler.calculatePrice(msgData);
			break;
		case MSG_CREATE_ORDER:
			retData = mOrderMsgHandler.createOrder(msgData);
			break;
		case MSG_GET_ORDER_SUMMARY:
			retData = mOrderMsgHandler.getOrderSummary(msgData);
			break;
		case MSG_GET_VENUE_HISTORY:
			retData = mOrderMsgHandler.getVenueHistory(msgData);
			break;
		case MSG_CREATE_ACTION_REQUEST:
			retData = mOrderMsgHandler.createActionRequest(msgData);
			break;
		case MSG_CREATE_MESSAGE:
			retData = mOrderMsgHandler.createMessage(msgData);
			break;
		case MSG_CHANGE_LANGUAGE:
			retData = changeLanguage(msgData);
			break;
		case MSG_CHANGE_DEFAULT_LANGUAGE:
			retData = changeDefaultLanguage(msgData);
			break;
		case MSG_SIGN_OUT:
			retData = signOut(msgData);
			break;
		case MSG_CHECK_OUT:
			retData = checkOut(msgData);
			break;
		case MSG_CHECK_VERSION:
			retData = checkVersion(msgData);
			break;
		case MSG_GET_MENU_ITEM_DETAIL:
			retData = mVenueMsgHandler.getMenuItemDetail(msgData);
			break;
		case MSG_GET_MENU:
			retData = mVenueMsgHandler.getMenu(msgData);
			break;
		case MSG_GET_VENUE_DETAIL:
			retData = mVenueMsgHandler.getVenueDetail(msgData);
			break;
		case MSG_SEARCH_VENUES:
			retData = mVenueMsgHandler.searchVenues(msgData);
			break;	
		case MSG_RECENT_VENUES:
			retData = mVenueMsgHandler.getRecentVenues(msgData);
			break;
		case MSG_SEARCH_NEAREST_VENUES:
			retData = mVenueMsgHandler.searchNearestVenues(msgData);
			break;
		case MSG_GET_SPOT_GROUPS:
			retData = mVenueMsgHandler.getSpotGroups(msgData);
			break;	
		case MSG_REGISTER_TERMINAL:
			retData = registerTerminal(msgData);
			break;	
		case MSG_CHECK_IN_USING_SPOT_ID:
			retData = mUserMsgHandler.checkInUsingSpotId(msgData);
			break;
		case MSG_CHANGE_SPOT:
			retData = mUserMsgHandler.changeSpot(msgData);
			break;
		case MSG_CLEAR_UNREAD_MSGS:
			retData = clearUnreadMsgs(msgData);
			break;
		case MSG_FACEBOOK_SIGN_IN:
			retData = mUserMsgHandler.facebookSignIn(msgData);
			break;
		}
		return retData;
	}
	
	/**
	 * Writes a venue-info row whose unread count is 0 through the app's content provider, with the
	 * venue id appended to the URI, and always reports OK.
	 */
	private Bundle clearUnreadMsgs(Bundle data) {
		Long venueId = data.getLong("info_venue_id");
		
		ContentValues cv = new ContentValues();
		cv.put("info_venue_id", venueId);
		cv.put("info_unread_msg_cnt", 0);
		 
		ValdaniaApplication.getInstance().getContentResolver().insert(Uri.withAppendedPath(ContentProviderDb.CONTENT_URI_VENUE_INFO, String.valueOf(venueId)), cv);
		
		data.putInt("errorCode", ErrorCodes.OK);
		return data;
	}
	
	/**
	 * Registers this device's id together with the registration id carried in "text"; OK and the
	 * registered preference are set only when the server answers with an OK status.
	 */
	private Bundle registerTerminal(Bundle data) {
		try {
			String regId = data.getString("text");
			String urlRoot = "https://service.example/be-prod/rest/client/userService/v01/";
			String urlMethod = "registerTerminal?imei=" + DeviceInfo.getDeviceId() + "&gcmRegistrationId=" + regId;
			String json = Request.getStringMethod(urlRoot + urlMethod);

			Gson gson = new Gson();
			ResultStatusTO resultStatusTO = gson.fromJson(json, ResultStatusTO.class);
			if (resultStatusTO != null && ResultStatusTO.OK.equals(resultStatusTO.getErrorCode())) {
				data.putInt("errorCode", ErrorCodes.OK);
				// apply() writes the flag asynchronously, so the flag is only stored when the OK
				// status is seen.
				PreferenceManager.getDefaultSharedPreferences(ValdaniaApplication.getInstance()).edit().putBoolean(ValdaniaApplication.getInstance().getString(R.string.pref_gcm_registered), true).apply();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Stores 0 under the last-check preference key and then asks Request whether the application
	 * is still supported; OK is set only when it is.
	 */
	private Bundle checkVersion(final Bundle data) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ValdaniaApplication.getInstance());
			String key = ValdaniaApplication.getInstance().getString(R.string.pref_last_check);
			// commit() writes synchronously, so the reset is stored before isApplicationSupported
			// runs.
			prefs.edit().putLong(key, 0L).commit();
			if (Request.isApplicationSupported()) {
				data.putInt("errorCode", ErrorCodes.OK);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return data;
	}
	

	/**
	 * Ends the current session on the server, clears it locally if it is no longer active, turns
	 * off the check-out-if-possible flag and cancels geofencing.
	 */
	private Bundle checkOut(Bundle data) {
		
		try {
			final String urlRoot = "https://service.example/be-prod/rest/client/userService/v01/";
			String urlMethod = "checkOut?sessionToken=";
			// When not checked in the token is empty, and the request is still sent.
			urlMethod += VenuesCache.getInstance().isCheckedIn() ? VenuesCache.getInstance().getSession().getSessionToken() : "";

			String urlString = urlRoot + urlMethod;
			final String json = Request.getStringMethod(urlString);

			Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).create();

			ClientSessionTO s = gson.fromJson(json, ClientSessionTO.class);
			// If the body parses to null, the resulting exception falls to the last catch and no
			// errorCode is set.
			if (!s.getActive()) {
				// Clearing the local session before the broadcast lets receivers of
				// AUTOMATIC_CHECKOUT see the checked-out state.
				VenuesCache.getInstance().clearSession();
				Intent broadcastIntent = new Intent("prodGcmIntentService");
				broadcastIntent.putExtra("notificationType", NotificationTypeTO.AUTOMATIC_CHECKOUT.name());
				ValdaniaApplication.getInstance().sendBroadcast(broadcastIntent);
			}
			PreferenceManager.getDefaultSharedPreferences(ValdaniaApplication.getInstance()).edit().putBoolean("spCheckOutIfPossible", false).commit();
			
			GoogleApiClient googleApiClient = new GoogleApiClient.Builder(ValdaniaApplication.getInstance()).addApi(LocationServices.API).build();
			// blockingConnect waits on this worker thread until the client connects, so geofences
			// are cancelled on a connected client before disconnect.
			googleApiClient.blockingConnect();
			GeofenceHelper.cancelGeofencing(googleApiClient);
			googleApiClient.disconnect();
			
			data.putInt("errorCode", ErrorCodes.OK);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			data.putInt("errorCode", ErrorCodes.OK);
		} catch (InvalidTokenException e) {
			e.printStackTrace();
			data.putInt("errorCode", ErrorCodes.OK);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return data;
	}
	
	/**
	 * Signs the client out on the server; with no "client" in the bundle no request is made and OK
	 * is returned at once.
	 */
	private Bundle signOut(final Bundle data) {
		try {
			ClientTO client = (ClientTO) data.getSerializable("client");
			if (client != null) {
				String url = "https://service.example/be-prod/rest/client/userService/v01/signOut?email=" + URLEncoder.encode(client.getEmail(), "UTF-8") + "&signToken=" + client.getSignToken();

				final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).create();
				final String json = Request.getStringMethod(url);
				// A blank body counts as success; Gson then parses the blank text to null, so the
				// OK set here is kept.
				if (json.trim().contentEquals("")) {
					data.putInt("errorCode", ErrorCodes.OK);
				}

				ClientTO o = gson.fromJson(json, ClientTO.class);
				if (o != null) {
					data.putInt("errorCode", ErrorCodes.OK);
				}
			} else {
				data.putInt("errorCode", ErrorCodes.OK);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			data.putInt("errorCode", ErrorCodes.OK);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Recomputes the language of every cached venue and refreshes those that changed. A changed
	 * venue drops its cached detail and menu, tells the server if it is the checked-in venue, and
	 * reloads its code books. Each venue has its own try, so one failure does not stop the others,
	 * and OK is set once the loop ends.
	 */
	private Bundle changeDefaultLanguage(final Bundle data) {
		try {
			final Collection<VenueWrapper> venues = VenuesCache.getInstance().getCachedValues().values();
			// When not checked in, the id is -1 and the token empty, so the session branches below
			// are skipped.
			Long checkInVenueId = VenuesCache.getInstance().isCheckedIn() ? VenuesCache.getInstance().getSession().getVenueId() : -1;
			String sessionToken = VenuesCache.getInstance().isCheckedIn() ? VenuesCache.getInstance().getSession().getSessionToken() : "";
			
			for(final VenueWrapper venueWrapper : venues) {
				try {
					String prevCode = venueWrapper.getLanguageCode();
					CheckInTask.setupLanguage(venueWrapper.getVenueBaseTO(), venueWrapper, null, ValdaniaApplication.getInstance());					
					
					// Only a changed code triggers network work; an unchanged venue keeps its
					// cached data.
					if (!prevCode.contentEquals(venueWrapper.getLanguageCode())) {
						venueWrapper.setVenueTO(null);			
						venueWrapper.setMenuTO(null);
						
						//change session language if venue is checked in
						if (venueWrapper.getVenueBaseTO().getId().equals(checkInVenueId)) {
							String urlRoot = "https://service.example/be-prod/rest/client/userService/v01/changeLanguage?sessionToken=" + sessionToken ;
								urlRoot += "&language=" + venueWrapper.getLanguageCode().toUpperCase();

							final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).create();
							final String json = Request.getStringMethod(urlRoot);
							ResultStatusTO errorCode = gson.fromJson(json, ResultStatusTO.class);
							if (errorCode == null || !ResultStatusTO.OK.equals(errorCode.getErrorCode())) {
								// If the server rejects the new session language, the venue
								// reverts to its previous code so it matches the session; code
								// books are still reloaded below.
								venueWrapper.setLanguageCode(prevCode);
							}
						}

						String urlRoot = "https://service.example/be-prod/rest/client/userService/v01/";
						String codeBooksMethod = "getCodeBooksByLanguage?language=" + venueWrapper.getLanguageCode().toUpperCase();
						if (venueWrapper.getVenueBaseTO().getId().equals(checkInVenueId)) {
							// For the checked-in venue, code books come from the session, not from
							// the language parameter.
							codeBooksMethod = "getCodeBooks?sessionToken=" + sessionToken;
						}
						String codeBooksJson = Request.getStringMethod(urlRoot + codeBooksMethod);
	
						CodeBookListTO codeBookListTO = new Gson().fromJson(codeBooksJson, CodeBookListTO.class);
						venueWrapper.setCodeBooks(codeBookListTO);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Saves the cache once after every venue has been handled.
			VenuesCache.getInstance().persistValues();
			data.putInt("errorCode", ErrorCodes.OK);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return data;
	}
	
	/**
	 * Switches one venue to a new language code and reloads its code books, detail and menu in
	 * that language. When the client is checked in to that venue, the server session is changed
	 * first, and each request uses the session token instead of venue id and language.
	 */
	private Bundle changeLanguage(final Bundle data) {
		try {
			final Long venueId = data.getLong("venueId");
			final String languageCode = data.getString("code");
			// A venue missing from the cache makes the next line throw, which is caught and leaves
			// errorCode unset.
			final VenueWrapper wrapper = VenuesCache.getInstance().getCachedValues().get(venueId);
			final String prevCode = wrapper.getLanguageCode();
			// The code is stored upper-cased before any request, so a failure after the session
			// check leaves the new code with the old detail and menu.
			wrapper.setLanguageCode(languageCode.toUpperCase());

			boolean checkedIn = VenuesCache.getInstance().isCheckedIn() && VenuesCache.getInstance().getSession().getVenueId().equals(venueId);
			String sessionToken = checkedIn ? VenuesCache.getInstance().getSession().getSessionToken() : "";

			if (checkedIn) {
				String url = "https://service.example/be-prod/rest/client/userService/v01/changeLanguage?sessionToken=" + sessionToken + "&language=" + languageCode.toUpperCase();

				final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).create();
				final String json = Request.getStringMethod(url);
				ResultStatusTO errorCode = gson.fromJson(json, ResultStatusTO.class);
				// If the server rejects the change, the previous code is restored so the wrapper
				// keeps matching the session language, and no errorCode is set.
				if (errorCode == null || !ResultStatusTO.OK.equals(errorCode.getErrorCode())) {
					wrapper.setLanguageCode(prevCode);
					return data;
				}
			}

			String urlRoot = "https://service.example/be-prod/rest/client/userService/v01/";
			String codeBooksMethod = "getCodeBooksByLanguage?language=" + languageCode.toUpperCase();
			if (checkedIn) {
				codeBooksMethod = "getCodeBooks?sessionToken=" + sessionToken;
			}
			String codeBooksJson = Request.getStringMethod(urlRoot + codeBooksMethod);

			CodeBookListTO codeBookListTO = new Gson().fromJson(codeBooksJson, CodeBookListTO.class);

			urlRoot = "https://service.example/be-prod/rest/client/venueService/v01/";
			String details = "getVenueDetailById?venueId=" + String.valueOf(venueId) + "&language=" + languageCode.toUpperCase();
			if (checkedIn) {
				details = "getVenueDetail?sessionToken=" + sessionToken;
			}
			String venueJson = Request.getStringMethod(urlRoot + details);
			final Gson gsonVenue = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).create();

			VenueTO venueTO = gsonVenue.fromJson(venueJson, VenueTO.class);
			
			urlRoot = "https://service.example/be-prod/rest/client/venueService/v01/";
			String menu = "getMenuByVenueId?venueId=" + String.valueOf(venueId) + "&language=" + languageCode.toUpperCase();
			// Repeats the check-in test that produced checkedIn, so the menu comes from the
			// session whenever the other two fetches do.
			if (VenuesCache.getInstance().isCheckedIn() && VenuesCache.getInstance().getSession().getVenueId().equals(venueId)) {
				menu = "getMenu?sessionToken=" + VenuesCache.getInstance().getSession().getSessionToken();
			}
			String menuJson = Request.getStringMethod(urlRoot + menu);
			MenuTO menuTO = new Gson().fromJson(menuJson, MenuTO.class);

			// The three results are stored only after all of the requests have returned, so the
			// wrapper is not left with some parts in one language and some in another.
			wrapper.setCodeBooks(codeBookListTO);
			wrapper.setVenueTO(venueTO);
			wrapper.setMenuTO(menuTO);
			VenuesCache.getInstance().persistCache();
			data.putInt("errorCode", ErrorCodes.OK);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return data;
	}
}
