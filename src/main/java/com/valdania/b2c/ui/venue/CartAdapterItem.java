/*
 * Pairs a menu item with how often it appears in one cart group; getView creates one per distinct
 * item_id at count 1 and increments it for each repeat.
 */
package com.valdania.b2c.ui.venue;

import com.valdania.to.menu.v01.MenuItemTO;

public class CartAdapterItem {

    private MenuItemTO mMenuItem;
    private int mCount = 0;

    public CartAdapterItem(MenuItemTO item) {
        this.mMenuItem = item;
        this.mCount = 1;
    }

    public MenuItemTO getMenuItem() {
        return mMenuItem;
    }

    public void setMenuItem(MenuItemTO menuItem) {
        this.mMenuItem = menuItem;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        this.mCount = count;
    }
}
