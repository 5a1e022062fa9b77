package com.valdania.to.menu.v01;

import com.valdania.to.ValdaniaTO;

import java.math.BigDecimal;

public class MenuItemTO implements ValdaniaTO {

    private Long id;

    /**
     * Named UUID, as in LocalizableMenuItemTO: a subclass declares its own uuid field, and Gson
     * rejects two fields with the same name in one class hierarchy.
     */
    private String UUID;

    private String name;

    private String shortDescription;

    /**
     * price and amount are BigDecimal, whose equals counts scale; compare them with compareTo.
     */
    private BigDecimal price;

    private String currency;

    private BigDecimal amount;

    private String measureUnits;

    /**
     * Boolean wrapper; callers unbox it in a condition, so null throws NullPointerException.
     */
    private Boolean active;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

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

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getMeasureUnits() {
        return measureUnits;
    }

    public void setMeasureUnits(String measureUnits) {
        this.measureUnits = measureUnits;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }
}
