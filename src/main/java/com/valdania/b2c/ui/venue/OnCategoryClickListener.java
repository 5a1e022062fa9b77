/*
 * Toggles a menu category row between expanded and collapsed inside MenuAdapter's flat item list,
 * using the adapter's set of expanded category ids. Collapsing removes the rows that follow the
 * category while their level is deeper, and drops any removed categories from the expanded set.
 * Expanding inserts the category's active subcategories and then its active menu items one level
 * deeper, and scrolls to the first new row.
 */
package com.valdania.b2c.ui.venue;

import android.view.View;

import com.valdania.to.menu.v01.MenuCategoryTO;
import com.valdania.to.menu.v01.MenuItemTO;

import java.util.ArrayList;

public class OnCategoryClickListener implements View.OnClickListener {
    private MenuAdapterItem mMenuAdapterItem;
    /**
     * Used only to set the children's level; collapsing compares against the item's own getLevel
     * instead.
     */
    private int mLevel;
    private MenuAdapter mAdapter;

    public OnCategoryClickListener(MenuAdapterItem menuAdapterItem, int level, MenuAdapter adapter) {
        this.mMenuAdapterItem = menuAdapterItem;
        mLevel = level;

        mAdapter = adapter;
    }

    @Override
    public void onClick(View v) {

        MenuCategoryTO item = (MenuCategoryTO) mMenuAdapterItem.getMenuItem();

        ArrayList<MenuAdapterItem> items = mAdapter.getItems();
        int position = 1;

        if (mAdapter.getExpandedCategories().contains(item.getId())) {
            // The index is looked up again on each pass, because removals shift the list. The loop
            // stops at the first row at the same level or shallower, or at the list's end.
            while ((items.indexOf(mMenuAdapterItem) + 1) < items.size()) {
                if (items.get(items.indexOf(mMenuAdapterItem) + 1).getLevel() <= mMenuAdapterItem.getLevel())
                    break;
                MenuAdapterItem removedItem = items.remove(items.indexOf(mMenuAdapterItem) + 1);
                if (removedItem.getMenuItem() instanceof MenuCategoryTO) {
                    // Removed subcategories lose their expanded state, so they reopen collapsed.
                    mAdapter.getExpandedCategories().remove(removedItem.getId());
                }
            }
            mAdapter.getExpandedCategories().remove(item.getId());
            mAdapter.notifyDataSetChanged();

        } else {
            // New rows go after the category at increasing offsets: a category at index 4 with two
            // active subcategories and one active item places them at 5, 6 and 7. Subcategory
            // paths get " / " and their name appended.
            for (MenuCategoryTO category : item.getSubCategories()) {
                if (category.getActive()) {
                    items.add(items.indexOf(mMenuAdapterItem) + position, new MenuAdapterItem(category, mLevel + 1, mMenuAdapterItem.getPath() + " / " + category.getName()));
                    position++;
                }

            }
            for (MenuItemTO menuItem : item.getMenuItems()) {
                if (menuItem.getActive()) {
                    items.add(items.indexOf(mMenuAdapterItem) + position, new MenuAdapterItem(menuItem, mLevel + 1, mMenuAdapterItem.getPath()));
                    position++;
                }
            }
            mAdapter.getExpandedCategories().add(item.getId());
            mAdapter.notifyDataSetChanged();
            // Scrolls so the first child row sits at the top of the list.
            mAdapter.getList().smoothScrollToPositionFromTop(items.indexOf(mMenuAdapterItem) + 1, 0);
        }
    }
}
