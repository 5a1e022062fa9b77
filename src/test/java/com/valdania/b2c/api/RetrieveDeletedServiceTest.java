package com.valdania.b2c.api;

import android.content.Intent;

import com.valdania.AppTestCase;
import com.valdania.Device;
import com.valdania.b2c.model.VenueWrapper;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.model.menu.MenuWrapper;
import com.valdania.b2c.ui.chekin.CheckInSteps;
import com.valdania.b2c.ui.venue.VenueActivity;
import com.valdania.to.menu.v01.MenuTO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A menu item the cached menu does not hold is fetched, and the open venue reloads its menu. */
public class RetrieveDeletedServiceTest extends AppTestCase {

    @Test
    public void aMenuItemMissingFromTheCachedMenuIsRetrievedAndTheMenuReloaded() throws Exception {
        CheckInSteps.start(VenueActivity.class, new Intent(RuntimeEnvironment.getApplication(), VenueActivity.class).putExtra("venueId", 1L));
        assertTrue(Device.runUntil(() -> VenuesCache.getInstance().getCachedValues().get(1L).getMenuTO() != null, 10000));
        VenueWrapper roma = VenuesCache.getInstance().getCachedValues().get(1L);
        MenuTO cachedMenu = roma.getMenuTO();
        // the menu was cached before the cappuccino was put on it
        Field items = MenuWrapper.class.getDeclaredField("menuMap");
        items.setAccessible(true);
        ((Map<?, ?>) items.get(roma.getMenuWrapper())).remove(1002L);

        // an order line names it, e.g. in the venue's messages
        assertEquals("Unknown item", roma.getMenuWrapper().getMenuItem(1002L).getName());
        CheckInSteps.run(RetrieveDeletedService.class, CheckInSteps.startedService(RetrieveDeletedService.class));
        assertEquals("Cappuccino", roma.getMenuWrapper().getMenuItem(1002L).getName());
        assertTrue(Device.runUntil(() -> roma.getMenuTO() != cachedMenu, 10000));
    }
}
