package com.valdania.to.menu.v01;

import com.valdania.to.ValdaniaTO;

import java.util.Collection;

/**
 * Callers iterate both collections without a null check, so the server sends them empty rather
 * than leaving them out.
 */
public class MenuCategoryTO implements ValdaniaTO {

    private Long id;

    private String name;

    private String description;

    /**
     * Boolean wrapper; callers unbox it in a condition, so null throws NullPointerException.
     */
    private Boolean active;

    private Collection<MenuItemTO> menuItems;

    private Collection<MenuCategoryTO> subCategories;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Collection<MenuItemTO> getMenuItems() {
        return menuItems;
    }

    public void setMenuItems(Collection<MenuItemTO> menuItems) {
        this.menuItems = menuItems;
    }

    public Collection<MenuCategoryTO> getSubCategories() {
        return subCategories;
    }

    public void setSubCategories(Collection<MenuCategoryTO> subCategories) {
        this.subCategories = subCategories;
    }
}
