package com.valdania.to.menu.v01;

import com.valdania.to.ValdaniaTO;

import java.util.Collection;

/**
 * A venue's menu: the top-level categories, each holding items and sub-categories.
 */
public class MenuTO implements ValdaniaTO {

    private Collection<MenuCategoryTO> menuCategories;

    /**
     * Currency code of the menu's prices, looked up in the currency code book.
     */
    private String currency;

    private Long imageId;

    public Collection<MenuCategoryTO> getMenuCategories() {
        return menuCategories;
    }

    public void setMenuCategories(Collection<MenuCategoryTO> menuCategories) {
        this.menuCategories = menuCategories;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Long getImageId() {
        return imageId;
    }

    public void setImageId(Long imageId) {
        this.imageId = imageId;
    }
}
