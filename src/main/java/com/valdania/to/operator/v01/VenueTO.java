/*
 * Holds a venue's profile and operating settings on top of the base venue data. These cover
 * contact details, descriptive texts, an image id, the actions and order states the venue permits,
 * its lifecycle state, operation and search flags, several timeouts in minutes, and subscription
 * data. Every member is a plain field with a getter and setter. Nothing is validated, defaulted or
 * derived, so every wrapper-typed field reads as null until it is set, and callers must handle
 * that.
 */
package com.valdania.to.operator.v01;

import java.util.Collection;
import java.util.Date;

public class VenueTO extends VenueBaseTO {

    private String email;

    private String webLink;

    private String phoneNumber;

    private String longText;

    private String loyaltyInfo;

    private String openingHours;

    /**
     * Stores only an id that refers to the large image, not the image bytes.
     */
    private Long imageLargeId;

    /**
     * Both collections are stored by reference, so a caller that later changes the list it passed
     * in also changes what this object returns.
     */
    private Collection<VenueAllowedActionTO> venueAllowedActions;

    private Collection<VenueAllowedOrderStateTO> allowedOrderStates;

    /**
     * This can be null even though VenueStateTypeTO has only NEW, ACTIVE, INACTIVE and DELETED,
     * and a switch on a null value throws NullPointerException.
     */
    private VenueStateTypeTO venueStateType;

    /**
     * The two operation flags are separate fields with no rule between them here, so
     * activeOperationsEnabled can be true while supportsActiveOperations is false or null.
     */
    private Boolean supportsActiveOperations;

    private Boolean activeOperationsEnabled;

    private Boolean showInVenueSearch;

    /**
     * The four timeouts are minute counts held as boxed Integer with no range check; for example,
     * 90 means an hour and a half. Unboxing a null value to int throws NullPointerException.
     */
    private Integer expireOrderInMinutes;

    private Integer expireActionInMinutes;

    private Integer expireUserMessageInMinutes;

    private Integer automaticCheckoutInMinutes;

    /**
     * This free text is kept apart from subscriptionValidTo, and neither value is derived from the
     * other.
     */
    private String subscriptionInfo;

    /**
     * java.util.Date is mutable and the getter returns the stored instance, so calling setTime on
     * the result also changes this object.
     */
    private Date subscriptionValidTo;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWebLink() {
        return webLink;
    }

    public void setWebLink(String webLink) {
        this.webLink = webLink;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getLongText() {
        return longText;
    }

    public void setLongText(String longText) {
        this.longText = longText;
    }

    public String getLoyaltyInfo() {
        return loyaltyInfo;
    }

    public void setLoyaltyInfo(String loyaltyInfo) {
        this.loyaltyInfo = loyaltyInfo;
    }

    public String getOpeningHours() {
        return openingHours;
    }

    public void setOpeningHours(String openingHours) {
        this.openingHours = openingHours;
    }

    public Long getImageLargeId() {
        return imageLargeId;
    }

    public void setImageLargeId(Long imageLargeId) {
        this.imageLargeId = imageLargeId;
    }

    public Collection<VenueAllowedActionTO> getVenueAllowedActions() {
        return venueAllowedActions;
    }

    public void setVenueAllowedActions(Collection<VenueAllowedActionTO> venueAllowedActions) {
        this.venueAllowedActions = venueAllowedActions;
    }

    public Collection<VenueAllowedOrderStateTO> getAllowedOrderStates() {
        return allowedOrderStates;
    }

    public void setAllowedOrderStates(Collection<VenueAllowedOrderStateTO> allowedOrderStates) {
        this.allowedOrderStates = allowedOrderStates;
    }

    public VenueStateTypeTO getVenueStateType() {
        return venueStateType;
    }

    public void setVenueStateType(VenueStateTypeTO venueStateType) {
        this.venueStateType = venueStateType;
    }

    public Boolean getSupportsActiveOperations() {
        return supportsActiveOperations;
    }

    public void setSupportsActiveOperations(Boolean supportsActiveOperations) {
        this.supportsActiveOperations = supportsActiveOperations;
    }

    public Boolean getActiveOperationsEnabled() {
        return activeOperationsEnabled;
    }

    public void setActiveOperationsEnabled(Boolean activeOperationsEnabled) {
        this.activeOperationsEnabled = activeOperationsEnabled;
    }

    public Boolean getShowInVenueSearch() {
        return showInVenueSearch;
    }

    public void setShowInVenueSearch(Boolean showInVenueSearch) {
        this.showInVenueSearch = showInVenueSearch;
    }

    public Integer getExpireOrderInMinutes() {
        return expireOrderInMinutes;
    }

    public void setExpireOrderInMinutes(Integer expireOrderInMinutes) {
        this.expireOrderInMinutes = expireOrderInMinutes;
    }

    public Integer getExpireActionInMinutes() {
        return expireActionInMinutes;
    }

    public void setExpireActionInMinutes(Integer expireActionInMinutes) {
        this.expireActionInMinutes = expireActionInMinutes;
    }

    public Integer getExpireUserMessageInMinutes() {
        return expireUserMessageInMinutes;
    }

    public void setExpireUserMessageInMinutes(Integer expireUserMessageInMinutes) {
        this.expireUserMessageInMinutes = expireUserMessageInMinutes;
    }

    public Integer getAutomaticCheckoutInMinutes() {
        return automaticCheckoutInMinutes;
    }

    public void setAutomaticCheckoutInMinutes(Integer automaticCheckoutInMinutes) {
        this.automaticCheckoutInMinutes = automaticCheckoutInMinutes;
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
}
