/*
 * Fetches venue, menu, menu item, spot and search data from a REST venue service: each public
 * method builds a URL, calls Request.getStringMethod, parses the JSON with Gson and writes the
 * result into the caller's Bundle, which it then returns. On success a method puts the result
 * under "data" (search results also under "data2") and sets "errorCode" to ErrorCodes.OK; on
 * failure the exception is printed and those keys are simply not set here. Methods for a single
 * venue pick a session-token endpoint when the shared VenuesCache session is checked in at that
 * venue, and a language-based endpoint otherwise. getMenuItemDetail and getVenueDetail also add to
 * the VenuesCache singleton and persist it.
 */
package com.valdania.b2c.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.valdania.R;
import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.model.MenuItemDetailExtendedTO;
import com.valdania.b2c.model.VenueWrapper;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.model.menu.MenuWrapper;
import com.valdania.b2c.utils.DeviceInfo;
import com.valdania.to.client.v01.CodeBookListTO;
import com.valdania.to.menu.v01.MenuTO;
import com.valdania.to.operator.v01.SpotBaseTO;
import com.valdania.to.operator.v01.SpotGroupTO;
import com.valdania.to.operator.v01.SpotTO;
import com.valdania.to.operator.v01.VenueBaseTO;
import com.valdania.to.operator.v01.VenueTO;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class VenueMsgHandler {
	/**
	 * Base for every venue-service call; each method appends an endpoint name and its query, while
	 * the code-book request in getVenueDetail uses a separate userService path.
	 */
	private final static String URL_PREFIX = "https://backend.example/app-be-prod/rest/client/venueService/v01/";

	/**
	 * Used only by getMenu, to hold a partial wake lock during its request.
	 */
	private PowerManager mPowerManager;
	
	// max distance of nearest venue
	private final static double MAXIMUM_DISTANCE = 10.0;

	public VenueMsgHandler() {
		super();
		// Needs the application instance to exist when the handler is constructed.
		mPowerManager = (PowerManager) ValdaniaApplication.getInstance().getSystemService(Context.POWER_SERVICE);
	}

	/**
	 * Takes one of three paths: checked in at the given venue uses the session token; given venue
	 * but not checked in uses the venue's cached language (English if uncached); no venueId first
	 * resolves the venue from the item UUID, then fetches the item by UUID. All three end in the
	 * same request and parse.
	 */
	public Bundle getMenuItemDetail(Bundle params) {

		try {

			String url = URL_PREFIX;
			Long venueId = null;
			MenuItemDetailExtendedTO menuItemTO = null;
			if (params.containsKey("venueId")) {
				// Bundle.getLong returns 0 when "id" is missing, so the request then carries
				// menuItemId=0.
				Long menuItemId = params.getLong("id");
				venueId = params.getLong("venueId");

				boolean checkedIn = (VenuesCache.getInstance().isCheckedIn());
				// Long.equals compares values, which a == on the boxed ids would not do reliably.
				boolean checkedInHere = checkedIn && VenuesCache.getInstance().getSession().getVenueId().equals(venueId)
						;

				if (checkedInHere) {
					url += "getMenuItemDetail?sessionToken=";
					url += VenuesCache.getInstance().getSession().getSessionToken();
					url += "&menuItemId=";
					url += String.valueOf(menuItemId);
				} else {
					// not checked in at this venue, so use the cached language
					// details of the venue
					VenueWrapper wrapper = VenuesCache.getInstance().getCachedValues().get(venueId);
					String lang = null;

					if (wrapper == null) {
						// Fallback when this venue has never been cached.
						lang = ValdaniaApplication.getInstance().getString(R.string.language_en);
					} else lang = wrapper.getLanguageCode();
					
					url += "getMenuItemDetailById?menuItemId=";
					url += String.valueOf(menuItemId);
					url += "&language=";
					url += lang;

				}
				
			} else {
				// we don't have venue identification
				// So we try to identify venue from menuitem uuid to load items
				// for this venue.
				// Also we will return data with only single item

				// get venue
				url += "getVenueByMenuItemUUID?menuItemUUID=";
				url += params.getString("uuid");
				url += "&language=";
				url += params.getString("language");

				String responseString = Request.getStringMethod(url);
				// VenueTO is parsed with the DateTypeAdapter registered for Date fields; the item
				// and menu parsers below use plain Gson.
				Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).create();
				VenueTO venueTO = gson.fromJson(responseString, VenueTO.class);

				// If no venue comes back, venueId stays null and the bundle gets no venueId or
				// venueName, but the item request by UUID still runs.
				if (venueTO != null) {

					VenueWrapper venueWrapper = VenuesCache.getInstance().getCachedValues().get(venueTO.getId());
					// An already cached wrapper is left untouched; only a new one is built from
					// this VenueTO and persisted.
					if (venueWrapper == null) {
						// if we found venue, then cache it with the data we have
						venueWrapper = new VenueWrapper(venueTO.getId());
						venueWrapper.setVenueBaseTO(venueTO);
						VenuesCache cache = VenuesCache.getInstance();
						cache.addVenueWrapper(venueWrapper, venueTO.getId());
						cache.persistValues();
					}
					// populate venue info to the message bundle
					params.putLong("venueId", venueTO.getId());
					params.putString("venueName", venueTO.getName());

					venueId = venueTO.getId();

				}

				// Replaces the venue-lookup URL, reading uuid and language from the bundle again.
				url = URL_PREFIX + "getMenuItemDetailByUUID?menuItemUUID=" + params.getString("uuid") + "&language=" + params.getString("language");
			}

			final String responseString = Request.getStringMethod(url);
			Gson gsonItem = new Gson();
			menuItemTO = gsonItem.fromJson(responseString, MenuItemDetailExtendedTO.class);
			if (menuItemTO != null) {
				// use the extended UUID as the item's UUID
				menuItemTO.setUUID(menuItemTO.getExtendedUUID());
				params.putSerializable("data", menuItemTO);
				params.putInt("errorCode", ErrorCodes.OK);

				// Adds the item to the cached venue's menu so later reads of that menu include it.
				VenueWrapper wrapper = VenuesCache.getInstance().getCachedValues().get(venueId);
				if (wrapper != null) {
					MenuWrapper menuWrapper = wrapper.getMenuWrapper();
					menuWrapper.addItem(menuItemTO);
				}

			}

		} catch (Exception e) {
			// The caller sees a failure only as missing "data" and "errorCode" keys.
			e.printStackTrace();
		}

		return params;
	}

	/**
	 * Returns the whole menu of one venue, using the same checked-in versus language choice as
	 * getMenuItemDetail.
	 */
	public Bundle getMenu(Bundle params) {
		
		// A partial wake lock keeps the CPU running while the request is in progress even if the
		// screen turns off.
		PowerManager.WakeLock wl = mPowerManager.newWakeLock((PowerManager.PARTIAL_WAKE_LOCK), "getMenu");
		wl.acquire();

		try {

			String url = URL_PREFIX;

			// A missing "venueId" reads as 0, which then fails the cache lookup and the checked-in
			// comparison.
			Long venueId = params.getLong("venueId");
			VenueWrapper wrapper = VenuesCache.getInstance().getCachedValues().get(venueId);
			// --------- Compose URL
			boolean checkedIn = (VenuesCache.getInstance().isCheckedIn());
			boolean checkedInHere = checkedIn && VenuesCache.getInstance().getSession().getVenueId().equals(venueId);

			if (checkedInHere) {
				url += "getMenu?sessionToken=";
				url += VenuesCache.getInstance().getSession().getSessionToken();
			} else {

				String lang = null;
				if (wrapper == null) {
					lang = ValdaniaApplication.getInstance().getString(R.string.language_en);
				} else lang = wrapper.getLanguageCode();

				url += "getMenuByVenueId?venueId=";
				url += String.valueOf(venueId);
				url += "&language=";
				url += lang;
			}

			// --------- Execute Request to the server
			String responseString = Request.getStringMethod(url);

			Gson gson = new Gson();
			MenuTO menuTO = gson.fromJson(responseString, MenuTO.class);

			if (menuTO != null) {
				params.putSerializable("data", menuTO);
				params.putInt("errorCode", ErrorCodes.OK);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Reached after any Exception, since the catch above swallows it; the isHeld check avoids
		// releasing a lock that is no longer held.
		if( wl.isHeld() ) {
			wl.release();
		}

		return params;
	}

	/**
	 * Besides the venue itself, this may load code books for the language, refresh the
	 * active-operations flag of the checked-in venue, and store the VenueTO in the cached wrapper
	 * before persisting the cache.
	 */
	public Bundle getVenueDetail(Bundle params) {

		try {

			Long venueId = params.getLong("venueId");
			VenueWrapper wrapper = VenuesCache.getInstance().getCachedValues().get(venueId);

			String url = URL_PREFIX;
			Context ctx = ValdaniaApplication.getInstance().getApplicationContext();

			boolean checkedIn = (VenuesCache.getInstance().isCheckedIn());
			boolean checkedInHere = checkedIn && VenuesCache.getInstance().getSession().getVenueId().equals(venueId);

			if (checkedInHere) {
				url += "getVenueDetail?sessionToken=";
				url += VenuesCache.getInstance().getSession().getSessionToken();
			} else {

				String lang = null;
				if (wrapper == null) {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
					// For an uncached venue the language comes from the menu-language preference,
					// defaulting to English.
					lang = settings.getString(ctx.getString(R.string.pref_menu_language), ctx.getString(R.string.language_en));
					// Registering an empty wrapper ensures the code-book check and the VenueTO
					// store below have a wrapper to use.
					wrapper = new VenueWrapper(venueId);
					VenuesCache.getInstance().addVenueWrapper(wrapper, venueId);
				} else lang = wrapper.getLanguageCode();

				url += "getVenueDetailById?venueId=";
				url += String.valueOf(venueId);
				url += "&language=";
				url += lang;

				// load code books for the language if not cached yet
				if (wrapper.getCodeBooks() == null) {
					// A null parse result leaves getCodeBooks() null, so the next call fetches
					// them again.
					String urlCodeBooks = "https://backend.example/app-be-prod/rest/client/userService/v01/getCodeBooksByLanguage?language=" + lang;
					String responseCodeBook = Request.getStringMethod(urlCodeBooks);
					Gson gsonCodeBooks = new Gson();
					CodeBookListTO codeBookListTO = gsonCodeBooks.fromJson(responseCodeBook, CodeBookListTO.class);
					wrapper.setCodeBooks(codeBookListTO);

				}
			}
			// execute request to server
			String responseStr = Request.getStringMethod(url);
			VenuesCache cache = VenuesCache.getInstance();

			// Checked separately from checkedInHere, so it also runs on the session-token path.
			if (cache.isThisVenueCheckedIn(venueId)) {
				try {
					String activeResponseStr = Request.getStringMethod(URL_PREFIX + "areActiveOperationsAllowed?sessionToken=" + cache.getSession().getSessionToken());
					if (activeResponseStr != null) {
						// Trimming matters: " true\n" parses as false untrimmed but true after
						// trim; any text other than "true" gives false.
						activeResponseStr = activeResponseStr.trim().toLowerCase();
						cache.setCheckedVenueActiveActions(Boolean.parseBoolean(activeResponseStr));
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A failed check is treated as operations not allowed.
					cache.setCheckedVenueActiveActions(false);

				}

			}

			VenueTO venueTO = null;
			Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).create();
			venueTO = gson.fromJson(responseStr, VenueTO.class);

			// When checked in here and the venue was never cached, wrapper is null and the VenueTO
			// is not cached.
			if (wrapper != null) {
				// Overwritten on every call, even with null, while the base TO is kept once set.
				wrapper.setVenueTO(venueTO);
				if (wrapper.getVenueBaseTO() == null)
					wrapper.setVenueBaseTO(venueTO);

			}
			// Runs even if parsing yields null, so a newly added wrapper and its code books are
			// still saved.
			VenuesCache.getInstance().persistCache();
			if (venueTO != null) {
				params.putInt("errorCode", ErrorCodes.OK);
				params.putSerializable("data", venueTO);
			}

		}catch (InvalidTokenException te) {
			// an invalid session token is handled silently
			te.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return params;
	}

	/**
	 * Without "location1" this reports OK with an empty list and makes no request.
	 */
	public Bundle searchNearestVenues(Bundle params) {

		try {

			Location clientLocation = params.getParcelable("location1");
			ArrayList<VenueBaseTO> venues = new ArrayList<VenueBaseTO>();

			String url = URL_PREFIX + "searchVenuesEligibleForCheckIn";

			if (clientLocation != null) {
				String responseString = Request.getStringMethod(url + "?clientPositionLatitude=" + String.valueOf(clientLocation.getLatitude()) + "&clientPositionLongitude="
						+ String.valueOf(clientLocation.getLongitude()));
				Gson gson = new Gson();
				VenueBaseTO[] venueBaseArray = gson.fromJson(responseString, VenueBaseTO[].class);

				// A null parse leaves both keys unset, unlike the no-location case.
				if (venueBaseArray != null) {
					Collections.addAll(venues, venueBaseArray);
					params.putSerializable("data", venues);
					params.putInt("errorCode", ErrorCodes.OK);
				}
			} else {
				params.putInt("errorCode", ErrorCodes.OK);
				params.putSerializable("data", venues);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return params;
	}

	/**
	 * Runs two independent searches: partnership venues, filtered by text and map center, go to
	 * "data"; general venues, which also use the client position, go to "data2". "errorCode"
	 * becomes OK if either succeeds.
	 */
	public Bundle searchVenues(Bundle params) {

		try {

			// As in searchNearestVenues, both locations are read as Parcelables.
			Location clientLocation = params.getParcelable("location1");
			Location mapCenter = params.getParcelable("location2");
			// Defaults to 20.0 when absent; a value of 0 or less drops the distance parameter.
			double maxDistance = params.getDouble("distance", 20.0);
			String searchText = params.getString("text");
			ArrayList<VenueBaseTO> venues = new ArrayList<VenueBaseTO>();

			ArrayList<VenueBaseTO> partnershipVenues = new ArrayList<VenueBaseTO>();

			{
				String url = URL_PREFIX + "searchPartnershipVenues";
				boolean isSearchEmpty =false;
				if (searchText == null || searchText.contentEquals("")) { //empty search text
					isSearchEmpty = true;
				}
				
				if (!isSearchEmpty) {// if not empty, add it
					// Encoded as UTF-8, so "café bar" becomes "caf%C3%A9+bar".
					url += "?searchText=" + URLEncoder.encode(searchText, "UTF-8");
				}

				
				// The separator starts the query when there is no text: empty text gives
				// "searchPartnershipVenues?mapCenterLatitude=...", otherwise
				// "&mapCenterLatitude=...".
				if (mapCenter != null) {
					// if there was no name search, then start param line
					url += isSearchEmpty ? "?" : "&";
					// main coordinates - from Map
					url += "mapCenterLatitude=" + String.valueOf(mapCenter.getLatitude()) + "&mapCenterLongitude="
							+ String.valueOf(mapCenter.getLongitude());
					// max distance
					if (maxDistance > 0) {
						url += "&mapCenterMaxDistance=" + String.valueOf(maxDistance);
					}
				}

				// This inner catch lets the general search below still run when the partnership
				// request fails.
				try {
					String responseString = Request.getStringMethod(url);
					Gson gson = new Gson();
					VenueBaseTO[] venueBaseArray = gson.fromJson(responseString, VenueBaseTO[].class);

					if (venueBaseArray != null) {
						Collections.addAll(partnershipVenues, venueBaseArray);
						params.putSerializable("data", partnershipVenues);
						params.putInt("errorCode", ErrorCodes.OK);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			{
				String url = URL_PREFIX + "searchVenues";
				boolean isSearchEmpty =false;
				if (searchText == null || searchText.contentEquals("")) { //empty search text
					isSearchEmpty = true;
				}
				
				if (!isSearchEmpty) {// if not empty, add it
					url += "?searchText=" + URLEncoder.encode(searchText, "UTF-8");
				}

				// The client position is sent only to the general search.
				if (clientLocation != null) {
					// if there was no name search, then start param line
					url += isSearchEmpty ? "?" : "&";
					// location - from GPS
					url += "clientPositionLatitude=" + String.valueOf(clientLocation.getLatitude()) + "&clientPositionLongitude="
							+ String.valueOf(clientLocation.getLongitude());
				}

				// "?" is used only when neither text nor client position was added, e.g. no text,
				// no GPS, map set gives "searchVenues?mapCenterLatitude=...".
				if (mapCenter != null) {
					// if there was no earlier param, then start param line
					url += isSearchEmpty && clientLocation==null ? "?" : "&";
					// main coordinates - from Map
					url += "mapCenterLatitude=" + String.valueOf(mapCenter.getLatitude()) + "&mapCenterLongitude="
							+ String.valueOf(mapCenter.getLongitude());
					// max distance
					if (maxDistance > 0) {
						url += "&mapCenterMaxDistance=" + String.valueOf(maxDistance);
					}
				}

				// A failure here goes to the outer catch; partnership results already put under
				// "data" stay in the bundle.
				String responseString = Request.getStringMethod(url);
				Gson gson = new Gson();
				VenueBaseTO[] venueBaseArray = gson.fromJson(responseString, VenueBaseTO[].class);

				if (venueBaseArray != null) {
					Collections.addAll(venues, venueBaseArray);
					params.putSerializable("data2", venues);
					params.putInt("errorCode", ErrorCodes.OK);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return params;
	}

	/**
	 * Returns every spot of the venue as one list of SpotTO, each linked back to its group.
	 */
	public Bundle getSpotGroups(Bundle params)
	{
		try{

			String url = URL_PREFIX + "getSpotGroupsForVenue?venueId=" + params.getLong("venueId");
            String responseString = Request.getStringMethod( url );
            // The TypeToken supplies the generic ArrayList<SpotGroupTO> type that a plain class
            // literal cannot express.
            ArrayList<SpotGroupTO> spotGroupList = new Gson().fromJson( responseString, new TypeToken<ArrayList<SpotGroupTO>>(){}.getType());

            if (spotGroupList!=null)
            {
                ArrayList<SpotTO> spots =  new ArrayList<SpotTO>();
                // flatten the spots of all spot groups into one list of spots
                for(SpotGroupTO group : spotGroupList)
                {
                    for(SpotBaseTO spot : group.getSpots()){
                        SpotTO spotTO = new SpotTO();
                        spotTO.setName(spot.getName());
                        spotTO.setId(spot.getId());
                        // Each SpotTO references the group object it came from, so spots of one
                        // group share that group instance.
                        spotTO.setSpotGroup(group);
                        spotTO.setActive(spot.getActive());
                        spotTO.setPinCode(spot.getPinCode());
                        spotTO.setToken(spot.getToken());
                        spotTO.setCheckInIds(spot.getCheckInIds());
                        spots.add(spotTO);
                    }
                }
                params.putSerializable("data", spots);
                params.putInt("errorCode", ErrorCodes.OK);
            }

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return params;
	}
	
	/**
	 * Lists venues this device has recently checked in at, keyed by the device id from DeviceInfo.
	 */
	public Bundle getRecentVenues(Bundle params)
	{
		try{

			String url = URL_PREFIX + "getRecentlyCheckedInVenues?imei=" + DeviceInfo.getDeviceId();
			String responseString = Request.getStringMethod(url);
            ArrayList<VenueBaseTO> venueList = new Gson().fromJson( responseString, new TypeToken<ArrayList<VenueBaseTO>>(){}.getType());
            
			// A null parse leaves "data" and "errorCode" unset.
			if (venueList!=null)
            {
                params.putSerializable("data", venueList);
                params.putInt("errorCode", ErrorCodes.OK);
            }
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// TODO - handle error appropriately
		}
		
		return params;
	}
}
