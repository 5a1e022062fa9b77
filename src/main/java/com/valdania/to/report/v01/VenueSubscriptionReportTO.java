/*
 * Flattens a venue's subscription into one report row. It holds the venue id, name and state, a
 * summary info string with its own expiry date, then an actual block of tariff, length,
 * partnership and validity dates. A next block follows with tariff, length and partnership. Every
 * value is a plain field with a getter and setter, and none is checked.
 */
package com.valdania.to.report.v01;

import com.valdania.to.ValdaniaTO;

import java.util.Date;

public class VenueSubscriptionReportTO implements ValdaniaTO {
    /**
     * id and venueId are separate Long fields, and nothing ties the row id to the venue id.
     */
    private Long id;
    private Long venueId;
    private String venueName;
    /**
     * The venue state is free text rather than an enum, so any string is accepted, including null.
     */
    private String venueStateType;
    private String subscriptionInfo;
    /**
     * subscriptionValidTo is independent of actualValidTo. Neither setter updates the other, so
     * the two can hold different dates.
     */
    private Date subscriptionValidTo;
    private String actualTariff;
    /**
     * Month lengths are Strings, so they need parsing before any arithmetic. A value such as "12"
     * is stored exactly as given, with no numeric check.
     */
    private String actualLengthMonths;
    private String actualPartnership;
    /**
     * Only the actual block has a validity range, and nothing checks that actualValidFrom comes
     * before actualValidTo.
     */
    private Date actualValidFrom;
    private Date actualValidTo;
    /**
     * The next block mirrors the actual block's tariff, length and partnership fields but has no
     * dates of its own.
     */
    private String nextTariff;
    private String nextLengthMonths;
    private String nextPartnership;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getVenueId() {
        return venueId;
    }

    public void setVenueId(Long venueId) {
        this.venueId = venueId;
    }

    public String getVenueName() {
        return venueName;
    }

    public void setVenueName(String venueName) {
        this.venueName = venueName;
    }

    public String getVenueStateType() {
        return venueStateType;
    }

    public void setVenueStateType(String venueStateType) {
        this.venueStateType = venueStateType;
    }

    public String getSubscriptionInfo() {
        return subscriptionInfo;
    }

    public void setSubscriptionInfo(String subscriptionInfo) {
        this.subscriptionInfo = subscriptionInfo;
    }

    public Date getSubscriptionValidTo() {
        return subscriptionValidTo;
    }

    public void setSubscriptionValidTo(Date subscriptionValidTo) {
        this.subscriptionValidTo = subscriptionValidTo;
    }

    public String getActualTariff() {
        return actualTariff;
    }

    public void setActualTariff(String actualTariff) {
        this.actualTariff = actualTariff;
    }

    public String getActualLengthMonths() {
        return actualLengthMonths;
    }

    public void setActualLengthMonths(String actualLengthMonths) {
        this.actualLengthMonths = actualLengthMonths;
    }

    public String getActualPartnership() {
        return actualPartnership;
    }

    public void setActualPartnership(String actualPartnership) {
        this.actualPartnership = actualPartnership;
    }

    public Date getActualValidFrom() {
        return actualValidFrom;
    }

    public void setActualValidFrom(Date actualValidFrom) {
        this.actualValidFrom = actualValidFrom;
    }

    public Date getActualValidTo() {
        return actualValidTo;
    }

    public void setActualValidTo(Date actualValidTo) {
        this.actualValidTo = actualValidTo;
    }

    public String getNextTariff() {
        return nextTariff;
    }

    public void setNextTariff(String nextTariff) {
        this.nextTariff = nextTariff;
    }

    public String getNextLengthMonths() {
        return nextLengthMonths;
    }

    public void setNextLengthMonths(String nextLengthMonths) {
        this.nextLengthMonths = nextLengthMonths;
    }

    public String getNextPartnership() {
        return nextPartnership;
    }

    public void setNextPartnership(String nextPartnership) {
        this.nextPartnership = nextPartnership;
    }
}
