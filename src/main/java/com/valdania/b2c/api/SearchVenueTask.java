/*
 * Runs two venue searches in sequence off the main thread: partnership venues near an optional map
 * center, then general venues filtered by search text, client position and map center. Each search
 * builds its query string, fetches JSON through Request and parses it with Gson into a VenueBaseTO
 * array. The results stay in the two protected lists rather than being returned, and a failed
 * search just leaves its list empty.
 */
package com.valdania.b2c.api;

import android.location.Location;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.valdania.to.operator.v01.VenueBaseTO;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

public class SearchVenueTask extends AsyncTask<Void, Void, Void> {

	/**
	 * Filled during doInBackground from the partnership search, in server order.
	 */
	protected ArrayList<VenueBaseTO> partnerShipVenues = new ArrayList<VenueBaseTO>();
	/**
	 * Filled from the general search, in server order.
	 */
	protected ArrayList<VenueBaseTO> venues = new ArrayList<VenueBaseTO>();

	private String searchText; 
	private final double maxDistance;
	private Location mapCenter;
	private Location clientLocation;
	
	public SearchVenueTask(final Location clientLocation, final Location mapCenter, final String searchText, final double maxDistance) {
		this.clientLocation = clientLocation;
		this.searchText = searchText;
		this.mapCenter = mapCenter;
		this.maxDistance = maxDistance;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try {
			String url = "https://service.example/be-prod/rest/client/venueService/v01/searchPartnershipVenues";
			// A null or empty search text omits the searchText parameter, which also decides
			// whether the next parameter starts with "?" or "&".
			final boolean isSearchEmpty = searchText == null || searchText.contentEquals("");
			if (!isSearchEmpty) {
				url += "?searchText="+URLEncoder.encode(searchText, "UTF-8");
			}
			if (mapCenter != null) {
				// With no search text and a map center, the URL becomes
				// searchPartnershipVenues?mapCenterLatitude=..&mapCenterLongitude=..; with search
				// text the same pair follows "&".
				url += (!isSearchEmpty ? "&" : "?")  + "mapCenterLatitude=" + String.valueOf(mapCenter.getLatitude()) + "&mapCenterLongitude=" + String.valueOf(mapCenter.getLongitude());
				// A zero or negative distance sends no limit; maxDistance has no effect without a
				// map center.
				if (maxDistance > 0) {
					url += "&mapCenterMaxDistance=" + String.valueOf(maxDistance);
				}
			}
			//partnership
			try {
				// Each search has its own try, so a failed partnership request still lets the
				// general search run.
				final String json = Request.getStringMethod(url);
				final VenueBaseTO vto[] = new Gson().fromJson(json, VenueBaseTO[].class);
				if (vto != null) {
					Collections.addAll(partnerShipVenues, vto);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			//search & nearby & mapCenter
			url = "https://service.example/be-prod/rest/client/venueService/v01/searchVenues";
			if (!isSearchEmpty) {
				url += "?searchText=" + URLEncoder.encode(this.searchText, "UTF-8");
			}
			if (clientLocation != null) {
				url += (!isSearchEmpty ? "&" : "?")  + "clientPositionLatitude=" + String.valueOf(clientLocation.getLatitude()) + "&clientPositionLongitude=" + String.valueOf(clientLocation.getLongitude());
			}
			if (mapCenter != null) {
				// "?" is used only when neither search text nor client position has already opened
				// the query string.
				url += (!isSearchEmpty || clientLocation != null ? "&" : "?") + "mapCenterLatitude=" + String.valueOf(mapCenter.getLatitude()) + "&mapCenterLongitude=" + String.valueOf(mapCenter.getLongitude());
				if (maxDistance > 0) {
					url += "&mapCenterMaxDistance=" + String.valueOf(maxDistance);
				}
			}
			// A failure here leaves venues empty but keeps any partnership results already
			// gathered.
			try {
				final String json = Request.getStringMethod(url);
				final VenueBaseTO vto[] = new Gson().fromJson(json, VenueBaseTO[].class);
				if (vto != null) {
					Collections.addAll(venues, vto);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
