/*
 * Describes one past order in a client's history. It holds the sign-in id and visit time, the
 * venue's name and URL, a final price with its unit, and the localized list of ordered items. The
 * fields are plain, with getters and setters, and nothing is computed or checked here.
 */
package com.valdania.to.report.v01;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

/**
 * Unlike the other report types here, this one does not implement ValdaniaTO.
 */
public class ClientHistoryOrderReportTO {
    private Integer idClientSignIn;
    private Date visitTime;
    /**
     * This is a primitive int, unlike the boxed idClientSignIn. An unset order id therefore reads
     * as 0 rather than null and cannot be told apart from a real id of 0.
     */
    private int idOrder;
    private String venueUrl;
    private String venueName;
    /**
     * The amount and its unit are split between finalPrice and priceUnit. The setter's parameter
     * is named price, but it writes finalPrice.
     */
    private BigDecimal finalPrice;
    private String priceUnit;
    private Collection<OrderedItemsLocalizedReportTO> orderedItems;

    public Integer getIdClientSignIn() {
        return idClientSignIn;
    }

    public void setIdClientSignIn(Integer idClientSignIn) {
        this.idClientSignIn = idClientSignIn;
    }

    public Date getVisitTime() {
        return visitTime;
    }

    public void setVisitTime(Date visitTime) {
        this.visitTime = visitTime;
    }

    public int getIdOrder() {
        return idOrder;
    }

    public void setIdOrder(int idOrder) {
        this.idOrder = idOrder;
    }

    public String getVenueUrl() {
        return venueUrl;
    }

    public void setVenueUrl(String venueUrl) {
        this.venueUrl = venueUrl;
    }

    public String getVenueName() {
        return venueName;
    }

    public void setVenueName(String venueName) {
        this.venueName = venueName;
    }

    public BigDecimal getFinalPrice() {
        return finalPrice;
    }

    public void setFinalPrice(BigDecimal price) {
        this.finalPrice = price;
    }

    public String getPriceUnit() {
        return priceUnit;
    }

    public void setPriceUnit(String priceUnit) {
        this.priceUnit = priceUnit;
    }

    public Collection<OrderedItemsLocalizedReportTO> getOrderedItems() {
        return orderedItems;
    }

    public void setOrderedItems(Collection<OrderedItemsLocalizedReportTO> orderedItems) {
        this.orderedItems = orderedItems;
    }
}
