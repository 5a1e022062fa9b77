/*
 * Adds a long description, an image id and two URL strings, for the detail and for the image, to
 * the fields inherited from MenuItemTO. Each is a plain property with no checks that stays null
 * until set.
 */
package com.valdania.to.menu.v01;

public class MenuItemDetailTO extends MenuItemTO {

    private String longDescription;
    /**
     * A plain Long held alongside the URLs; nothing here links it to menuItemImageUrl.
     */
    private Long imageId;
    private String menuItemDetailUrl;
    private String menuItemImageUrl;

    public String getLongDescription() {
        return longDescription;
    }

    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    public Long getImageId() {
        return imageId;
    }

    public void setImageId(Long imageId) {
        this.imageId = imageId;
    }

    public String getMenuItemDetailUrl() {
        return menuItemDetailUrl;
    }

    public void setMenuItemDetailUrl(String menuItemDetailUrl) {
        this.menuItemDetailUrl = menuItemDetailUrl;
    }

    public String getMenuItemImageUrl() {
        return menuItemImageUrl;
    }

    public void setMenuItemImageUrl(String menuItemImageUrl) {
        this.menuItemImageUrl = menuItemImageUrl;
    }
}
