/*
 * Flattens a menu's nested category tree into one map from item id to item, so items can be found
 * by id at any depth. The constructor and setMenu fill the map through the recursive
 * addItemsToMenu. setMenu only adds entries, so earlier ones stay unless an item with the same id
 * replaces them. A miss in getMenuItem starts RetrieveDeletedService with the id and venue id, and
 * returns a zero-priced placeholder. addItem stores an item under its id, so a later lookup of
 * that id finds it and does not start the service again.
 */
package com.valdania.b2c.model.menu;

import android.content.Intent;

import com.valdania.R;
import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.api.RetrieveDeletedService;
import com.valdania.to.menu.v01.MenuCategoryTO;
import com.valdania.to.menu.v01.MenuItemTO;
import com.valdania.to.menu.v01.MenuTO;

import java.math.BigDecimal;
import java.util.HashMap;

public class MenuWrapper {

    private Long mVenueId;

    /**
     * Keyed by item id. A later item with the same id replaces the earlier one, whichever category
     * either came from.
     */
    private HashMap<Long, MenuItemTO> menuMap = new HashMap<>();

    public MenuWrapper(MenuTO menuTO, Long venueId) {
        mVenueId = venueId;
        setMenu(menuTO);
    }

    public void setMenu(MenuTO menuTO) {
        // A null menu leaves the map empty. AdapterItem builds a wrapper this way when the venue
        // is not cached.
        if (menuTO != null) {
            for (MenuCategoryTO categoryTO : menuTO.getMenuCategories()) {
                addItemsToMenu(categoryTO);
            }
        }

    }

    /**
     * Puts the items of the given category and of all its sub categories into the flat item map
     *
     * @param menuCategory menu category to be flat
     */
    private void addItemsToMenu(MenuCategoryTO menuCategory) {
        for (MenuItemTO menuItem : menuCategory.getMenuItems()) {
            menuMap.put(menuItem.getId(), menuItem);
        }

        for (MenuCategoryTO subCategory : menuCategory.getSubCategories()) {
            addItemsToMenu(subCategory);
        }
    }

    public MenuItemTO getMenuItem(Long id) {
        if (menuMap.containsKey(id)) {
            return menuMap.get(id);
        } else {
            // Each miss starts the service again, even for an id that was already requested,
            // because nothing records the request.
            Intent intent = new Intent(ValdaniaApplication.getInstance(), RetrieveDeletedService.class);
            intent.putExtra("id", id);
            intent.putExtra("venueId", mVenueId);
            ValdaniaApplication.getInstance().startService(intent);

            // The placeholder is not stored in the map, so it never hides a real item added later.
            // Its zero price adds nothing when prices are summed.
            MenuItemTO item = new MenuItemTO();
            item.setId(id);
            item.setCurrency("");
            item.setPrice(BigDecimal.ZERO);
            item.setName(ValdaniaApplication.getInstance().getString(R.string.unknown_menu_item));

            return item;
        }
    }

    public boolean contains(Long key) {
        return menuMap.containsKey(key);
    }

    public void addItem(MenuItemTO retrievedItem) {
        menuMap.put(retrievedItem.getId(), retrievedItem);
    }
}
