/*
 * Handles three user actions: checking in at a venue, moving to another spot, and signing in from
 * Facebook profile data. Each takes a request Bundle, calls backend REST endpoints through
 * Request, and returns the same Bundle with an int under "errorCode". Responses are parsed with
 * Gson, with DateTypeAdapter for Date fields. Results are kept in the VenuesCache singleton, which
 * holds the session, check-in state and client. Check-in needs a GCM registration id and may first
 * run a check-out through ValdaniaMsgHandler, and changeSpot only acts when the cache already
 * records a check-in.
 */
package com.valdania.b2c.api;

import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.api.user.CheckInTask;
import com.valdania.b2c.gcm.GcmRegisterService;
import com.valdania.b2c.model.VenueWrapper;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.utils.DeviceInfo;
import com.valdania.to.ResultStatusTO;
import com.valdania.to.SignInResultStatusTO;
import com.valdania.to.client.v01.ClientSessionTO;
import com.valdania.to.client.v01.ClientTO;
import com.valdania.to.client.v01.CodeBookListTO;
import com.valdania.to.operator.v01.CheckInTypeTO;
import com.valdania.to.operator.v01.SpotTO;
import com.valdania.to.operator.v01.VenueAllowedCheckInTypeTO;
import com.valdania.to.operator.v01.VenueBaseTO;
import com.valdania.to.operator.v01.VenueStateTypeTO;
import com.valdania.to.operator.v01.VenueTO;
import com.valdania.to.system.v01.FeApplicationTypeTO;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

public class UserMsgHandler {

	public static final String GOOGLE_PLAY_SERVICES_AVAILABLE = "googlePlayServicesAvailable";
	
	/**
	 * Reads "venueObject" as a VenueBaseTO, "checkInType" as the name of a CheckInTypeTO constant
	 * and an optional long "id" for the spot, and answers PLAY_SERVICES, UNSUPPORTED, CONNECTION,
	 * FAILED, a check-out error code, or OK.
	 */
	public Bundle checkInUsingSpotId(Bundle bundle) {
		try {
			VenueBaseTO venue = (VenueBaseTO) bundle.getSerializable("venueObject");
			//CheckGCM!!!
			if (!GcmRegisterService.checkPlayServices(ValdaniaApplication.getInstance())) {
			    // Without Play services no network call is made.
			    bundle.putInt("errorCode", ErrorCodes.PLAY_SERVICES);
			    return bundle;
			}
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ValdaniaApplication.getInstance());
			String registrationId = GcmRegisterService.getRegistrationId(ValdaniaApplication.getInstance());
			// No stored registration id for this App, so register now.
	        if (registrationId == null || registrationId.contentEquals("")) {
	    	    // The registration result is used right away, and the id is sent to the server as
	    	    // gcmRegistrationId, so a null or empty id aborts with PLAY_SERVICES.
	    	    registrationId = GcmRegisterService.registerInBackground(gcm, ValdaniaApplication.getInstance());
	    	    if(registrationId == null || registrationId.isEmpty()) {
				    bundle.putInt("errorCode", ErrorCodes.PLAY_SERVICES);
				    return bundle;
				   }
	    	}
			
			VenuesCache venuesCache = VenuesCache.getInstance();
			
			VenueWrapper venueWrapper = venuesCache.getCachedValues().get(venue.getId());
			// A venue with no cached wrapper gets a new one keyed by its id.
			if (venueWrapper == null) {
				venueWrapper = new VenueWrapper(venue.getId());
			}
			
			// A current check-in is ended first, and any check-out code other than OK is passed
			// back unchanged and stops this check-in.
			if(VenuesCache.getInstance().isCheckedIn()) {
				Bundle checkout = new Bundle();
				checkout.putInt("msgType", ValdaniaMsgHandler.MSG_CHECK_OUT);
				int errorCode = new ValdaniaMsgHandler().handleMsg(checkout).getInt("errorCode");
				if(errorCode != ErrorCodes.OK) {
					bundle.putInt("errorCode", errorCode);
					return bundle;
				}
			}
			
			// Decides further down whether the venue detail is downloaded again or taken from the
			// cache.
			boolean venueOutdated = venueWrapper.isVenueOutdated();
			CheckInTask.setupLanguage(venue, venueWrapper, null, ValdaniaApplication.getInstance());
			// The language code set up by setupLanguage is sent with the code-book, venue-detail
			// and check-in requests.
			String langLocale = venueWrapper.getLanguageCode();
			String url = "https://service.example/app-be-prod/rest/client/userService/v01/getCodeBooksByLanguage?language="+langLocale;
			String codeBooksString = Request.getStringMethod(url);
			CodeBookListTO codeBookListTO = (new Gson()).fromJson(codeBooksString, CodeBookListTO.class);
			
			url = "https://service.example/app-be-prod/rest/client/venueService/v01/getVenueDetailById?venueId="+venue.getId()+"&language="+ langLocale;
			VenueTO venueTO = venuesCache.getVenueById(venue.getId());
			if(venueOutdated) {
		        String venueTOString = Request.getStringMethod(url);
		        venueTO = (new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).create()).fromJson(venueTOString, VenueTO.class);
			}
			// Only ACTIVE venues go on, so any other state returns UNSUPPORTED before the check-in
			// endpoint is called.
			if(!venueTO.getVenueStateType().equals(VenueStateTypeTO.ACTIVE)) {
				bundle.putInt("errorCode", ErrorCodes.UNSUPPORTED);
				return bundle;
			}
			String sessionTOString;
			// -1 means no spot, and spotCheckInId is appended only for values 0 or above: id 12
			// adds "&spotCheckInId=12", while a missing id adds nothing.
			long spotId = bundle.getLong("id", -1);
			
			sessionTOString = Request.getStringMethod("https://service.example/app-be-prod/rest/client/userService/v01/checkInUsingSpotId?venueId="+venue.getId()+
					(spotId >= 0 ? ("&spotCheckInId="+spotId) : "")+
					"&checkInType="+bundle.get("checkInType")+
					"&imei="+DeviceInfo.getDeviceId()+
					"&language="+langLocale+"&gcmRegistrationId="+registrationId);
			// The raw response text is checked for "Venue not active" before it is parsed as a
			// session.
			if(sessionTOString.contains("Venue not active")) {
				bundle.putInt("errorCode", ErrorCodes.UNSUPPORTED);
				return bundle;
			}
			
			VenueAllowedCheckInTypeTO venueAllowedCheckInTypeTO = null;
			// Picks the venue's allowed check-in type whose type equals the requested one, and if
			// none matches the cache later stores null. An unknown type name makes valueOf throw,
			// which ends as FAILED.
			for (Iterator<VenueAllowedCheckInTypeTO> iterator = venueTO.getVenueAllowedCheckInTypes().iterator(); iterator.hasNext();) {
				VenueAllowedCheckInTypeTO venueAllowedCheckInTypeTOTemp = iterator.next();
				if(venueAllowedCheckInTypeTOTemp.getCheckInTypeTO().equals(CheckInTypeTO.valueOf(bundle.getString("checkInType")))) {
					venueAllowedCheckInTypeTO = venueAllowedCheckInTypeTOTemp;
					break;
				}
			}
			ClientSessionTO clientSessionTO = (new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).create()).fromJson(sessionTOString, ClientSessionTO.class);
			
			// The new session's token is used to ask whether active operations are allowed.
			// Boolean.parseBoolean gives true only for "true" in any letter case, so any other
			// reply means false.
			String activeActionAllowedString = Request.getStringMethod("https://service.example/app-be-prod/rest/client/venueService/v01/areActiveOperationsAllowed?sessionToken="+clientSessionTO.getSessionToken());
			boolean activeActionAllowed = Boolean.parseBoolean(activeActionAllowedString.trim());
			
			venueWrapper.setVenueTO(venueTO);
			venueWrapper.setVenueBaseTO(venueTO);
			venueWrapper.setCodeBooks(codeBookListTO);
			// Clears the spCheckOutIfPossible flag for this new check-in.
			PreferenceManager.getDefaultSharedPreferences(ValdaniaApplication.getInstance()).edit().putBoolean("spCheckOutIfPossible", false).commit();
			
			if(venuesCache != null) {
				// All cache fields are set before persistValues, so the stored state holds the
				// whole check-in.
				venuesCache.setCheckInType((venueAllowedCheckInTypeTO));
				venuesCache.setCheckedVenueActiveActions(activeActionAllowed);
				venuesCache.setSession(clientSessionTO);
				venuesCache.addVenueWrapper(venueWrapper, venueTO.getId());
				venuesCache.setCheckedVenueName(venueTO.getName());
				venuesCache.setCheckedIn(true);
				venuesCache.persistValues();
			}
			bundle.putInt("errorCode", ErrorCodes.OK);
	    } catch (IOException e) {
	    	e.printStackTrace();
	    	// Network failures report CONNECTION, while any other exception, such as a null venue
	    	// or a parse error, reports FAILED.
	    	bundle.putInt("errorCode", ErrorCodes.CONNECTION);
	    } catch(Exception e) {
	    	e.printStackTrace();
	    	bundle.putInt("errorCode", ErrorCodes.FAILED);
	    }
		return bundle;
	}

	/**
	 * Here "id" is a spot token string, and when no check-in is recorded no request is made and OK
	 * is returned.
	 */
	public Bundle changeSpot(Bundle bundle) {
		try {
			VenuesCache venuesCache = VenuesCache.getInstance();
			String spotToken = bundle.getString("id");
			if(venuesCache.isCheckedIn()) {
				GsonBuilder builder = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter());
				Gson gson = builder.create();
				SpotTO currentSpot = venuesCache.getSession().getSpot();
				SpotTO newSpot;
				String url;
				String sessionTOString;
				url = "https://service.example/app-be-prod/rest/client/venueService/v01/getSpotByToken?spotToken="+spotToken;
				sessionTOString = Request.getStringMethod(url);
				newSpot = gson.fromJson(sessionTOString, SpotTO.class);
				// A response containing "IllegalArgumentException" means the token was rejected.
				// If parsing throws first, the catch below also reports WRONG_SPOT.
				if (sessionTOString != null && sessionTOString.contains("IllegalArgumentException")) {
					bundle.putInt("errorCode", ErrorCodes.WRONG_SPOT);
					return bundle;
				}
				// Choosing the spot already in the session gives SAME_SPOT without calling
				// changeSpot.
				if (newSpot != null && newSpot.getId().equals(currentSpot.getId())) {
					bundle.putInt("errorCode", ErrorCodes.SAME_SPOT);
					return bundle;
				}
				// Sends the current session token so the server moves that session to the new
				// spot.
				url = "https://service.example/app-be-prod/rest/client/userService/v01/changeSpot?sessionToken="+VenuesCache.getInstance().getSession().getSessionToken()+"&spotToken="+spotToken;
				sessionTOString = Request.getStringMethod(url);
				ClientSessionTO sessionTO = gson.fromJson(sessionTOString, ClientSessionTO.class);
				if (sessionTOString != null && sessionTOString.contains("IllegalArgumentException")) {
					bundle.putInt("errorCode", ErrorCodes.WRONG_SPOT);
					return bundle;
				}
				// A null parse result leaves the cached session as it was.
				if (sessionTO != null) {
					VenuesCache.getInstance().setSession(sessionTO);
				}
			}
	    } catch (IOException e) {
	    	e.printStackTrace();
	    	bundle.putInt("errorCode", ErrorCodes.CONNECTION);
	    	return bundle;
	    } catch(Exception e) {
	    	e.printStackTrace();
	    	// Any failure other than a network error is reported as WRONG_SPOT.
	    	bundle.putInt("errorCode", ErrorCodes.WRONG_SPOT);
	    	return bundle;
	    }
		bundle.putInt("errorCode", ErrorCodes.OK);
		return bundle;
	}
	
	/**
	 * "data" holds the Facebook user JSON. A missing key gives "", which JSONObject rejects, so
	 * the bundle is returned without an errorCode.
	 */
	public Bundle facebookSignIn(Bundle bundle) {
		try {
			String allData = bundle.getString("data", "");
			JSONObject facebookUser = new JSONObject(allData);
			// Missing id or email fields become empty strings through optString, and only the
			// email is URL-encoded.
			String url = "https://service.example/app-be-prod/rest/client/userService/v01/signInFacebook?"
					+ "facebookId=" + facebookUser.optString("id")
					+ "&email=" + URLEncoder.encode(facebookUser.optString("email"), "UTF-8")
					+ "&imei=" + DeviceInfo.getDeviceId()
					+ "&feApplicationType=" + FeApplicationTypeTO.CLIENT_ANDROID_APP;
			GsonBuilder gsonBuilder = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter());
			Gson gson = gsonBuilder.create();
			String results = Request.getStringMethod(url);
			SignInResultStatusTO signInResultStatusTO = gson.fromJson(results, SignInResultStatusTO.class);
			// A failed sign-in leads to a sign-up built from the profile, with the nickname taken
			// from the first name and the language from the device locale, followed by one retry.
			if(!SignInResultStatusTO.OK.equals(signInResultStatusTO.getErrorCode())) {
				//signUp
				ClientTO clientTO = new ClientTO();
				clientTO.setFacebookId(facebookUser.optString("id"));
				clientTO.setEmail(String.valueOf(facebookUser.optString("email")));
				clientTO.setFirstName(facebookUser.optString("first_name"));
				String language = ValdaniaApplication.getInstance().getResources().getConfiguration().locale.getLanguage();
				clientTO.setPreferredLanguageCode(language);
				clientTO.setLastName(facebookUser.optString("last_name"));
				clientTO.setNickname(facebookUser.optString("first_name"));
				Request.postStringMethod("https://service.example/app-be-prod/rest/client/userService/v01/signUp",(new Gson()).toJson(clientTO));
				//retry signIn
				results = Request.getStringMethod(url);
				signInResultStatusTO = gson.fromJson(results, SignInResultStatusTO.class);
				if(!ResultStatusTO.OK.equals(signInResultStatusTO.getErrorCode())) {
					// A second failed sign-in returns null rather than the bundle.
					return null;
				}
			}
			// The signToken from the sign-in result fetches the full client record.
			results = Request.getStringMethod("https://service.example/app-be-prod/rest/client/userService/v01/getClient?signToken="+signInResultStatusTO.getSignToken());
			ClientTO clientTO = gson.fromJson(results, ClientTO.class);
			// "data2" is set even when the client is null, but OK and the cache update only follow
			// a non-null client.
			bundle.putSerializable("data2", clientTO);
			if(clientTO != null) {
				bundle.putInt("errorCode", ErrorCodes.OK);
				VenuesCache.getInstance().setClient(clientTO);
			}
		} catch (IOException e) {
			// Exceptions are only printed, so the caller gets the bundle with no errorCode set by
			// this method.
			e.printStackTrace();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bundle;
	}
}
