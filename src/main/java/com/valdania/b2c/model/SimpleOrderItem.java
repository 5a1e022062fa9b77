package com.valdania.b2c.model;

import java.io.Serializable;

/**
 * One line of an order message: how many pieces of which menu item.
 */
public class SimpleOrderItem implements Serializable {
    private int cnt;
    private Long menuItemId;

    public SimpleOrderItem() {
    }

    public int getCnt() {
        return cnt;
    }

    public void setCnt(int cnt) {
        this.cnt = cnt;
    }

    public Long getMenuItemId() {
        return menuItemId;
    }

    public void setMenuItemId(Long menuItemId) {
        this.menuItemId = menuItemId;
    }
}
