package com.valdania.to.order.v01;

import com.valdania.to.ValdaniaTO;

import java.math.BigDecimal;

/**
 * An amount and its currency code; nothing here checks that they belong together.
 */
public class PriceTO implements ValdaniaTO {
    private BigDecimal price;
    private String currency;

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
