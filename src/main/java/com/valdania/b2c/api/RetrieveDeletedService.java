/*
 * Runs each intent on the IntentService worker thread. When a cached venue has a loaded menu that
 * lacks the given item id, it fetches that item through ValdaniaMsgHandler, adds it to the venue's
 * menu wrapper and broadcasts a reload-menu notification; in every other case it does nothing.
 */
package com.valdania.b2c.api;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.valdania.b2c.model.VenueWrapper;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.model.menu.MenuWrapper;
import com.valdania.to.client.v01.NotificationTypeTO;
import com.valdania.to.menu.v01.MenuItemTO;

public class RetrieveDeletedService extends IntentService {
    private static final String TAG = "RetrieveDeletedService";

	public RetrieveDeletedService() {
	  super("RetrieveDeletedService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Missing extras read as 0, which normally finds no cached venue and ends the work.
		Long venueId = intent.getLongExtra("venueId", 0);
		Long id = intent.getLongExtra("id", 0);
		
		VenueWrapper wrapper = VenuesCache.getInstance().getCachedValues().get(venueId);
		// The fetch runs only if the venue is cached, its menu is loaded and the item is not
		// already present, so repeated intents for one id add it once.
		if (wrapper != null && wrapper.getMenuTO() != null && !wrapper.getMenuWrapper().contains(id)) {
			final Bundle data = new Bundle();
			data.putInt("msgType", ValdaniaMsgHandler.MSG_GET_MENU_ITEM_DETAIL);
			data.putLong("id", id);
			data.putLong("venueId", venueId);
			
			final ValdaniaMsgHandler h = new ValdaniaMsgHandler();
			final Bundle resultData = h.handleMsg(data);
			
			// Any code other than OK, or a null item, leaves the menu untouched and sends no
			// broadcast.
			int errorCode = resultData.getInt("errorCode");
			//get menu item detail
			if (errorCode == ErrorCodes.OK) {
				MenuWrapper menuWrapper = wrapper.getMenuWrapper();
				MenuItemTO menuItemTO = (MenuItemTO)resultData.getSerializable("data");
				if (menuItemTO != null) {
					menuWrapper.addItem(menuItemTO);
					Intent broadcastIntent = new Intent("prodGcmIntentService");
					broadcastIntent.putExtra("notificationType", NotificationTypeTO.RELOAD_MENU.name());
					sendBroadcast(broadcastIntent);
				}
			}
		}
	}
}
