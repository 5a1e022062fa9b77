/*
 * Extends the menu item detail transfer object with a uuid field, read back through
 * getExtendedUUID.
 */
package com.valdania.b2c.model;

import com.valdania.to.menu.v01.MenuItemDetailTO;

public class MenuItemDetailExtendedTO extends MenuItemDetailTO {

    private String uuid;


    public MenuItemDetailExtendedTO() {
        super();
    }

    public String getExtendedUUID() {
        return uuid;
    }
}
