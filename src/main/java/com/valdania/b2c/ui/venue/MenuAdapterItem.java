/*
 * Describes one row of MenuAdapter: either a category or a menu item, together with its nesting
 * level and path. Because the two constructors are the only way to build one, mMenuItem always
 * holds one of these two types and mId always copies that object's id.
 */
package com.valdania.b2c.ui.venue;

import com.valdania.to.menu.v01.MenuCategoryTO;
import com.valdania.to.menu.v01.MenuItemTO;

public class MenuAdapterItem {
    private Object mMenuItem;
    private String mPath;
    private int mLevel;
    private Long mId;

    public MenuAdapterItem(MenuCategoryTO menuItem, int level, String path) {
        mMenuItem = menuItem;
        mPath = path;
        mLevel = level;
        mId = menuItem.getId();
    }

    public MenuAdapterItem(MenuItemTO menuItem, int level, String path) {
        mMenuItem = menuItem;
        mPath = path;
        mLevel = level;
        mId = menuItem.getId();
    }

    public Long getId() {
        return mId;
    }

    public int getLevel() {
        return mLevel;
    }

    public String getPath() {
        return mPath;
    }

    public Object getMenuItem() {
        return mMenuItem;
    }
}
