package com.valdania.to.operator.v01;

import com.valdania.to.ValdaniaTO;

import java.util.Collection;

/**
 * The venue data shown in search results and needed for check-in. Setters store the given
 * references; the collections are shared with the caller, not copied.
 */
public class VenueBaseTO implements ValdaniaTO {

    private Long id;

    private String name;

    private String address;

    private String shortText;

    /**
     * Coordinates in degrees; either may be null for a venue without a position.
     */
    private Double latitude;

    private Double longitude;

    /**
     * Radius in metres around the coordinates within which a check-in is allowed.
     */
    private Integer maxDistanceForCheckIn;

    /**
     * Integer, not Long: it travels in an Intent extra that is read back with getIntExtra.
     */
    private Integer outsideAreaTimeToCheckOut;

    private Long imageSmallId;

    /**
     * On a scale of 0 to 10; the UI halves it for a five-star bar.
     */
    private Double rating;

    /**
     * Callers remove entries through iterator(), so this must be a mutable collection.
     */
    private Collection<VenueAllowedCheckInTypeTO> venueAllowedCheckInTypes;

    private Collection<VenueAllowedLanguageTO> venueAllowedLanguages;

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

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getShortText() {
        return shortText;
    }

    public void setShortText(String shortText) {
        this.shortText = shortText;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Integer getMaxDistanceForCheckIn() {
        return maxDistanceForCheckIn;
    }

    public void setMaxDistanceForCheckIn(Integer maxDistanceForCheckIn) {
        this.maxDistanceForCheckIn = maxDistanceForCheckIn;
    }

    public Integer getOutsideAreaTimeToCheckOut() {
        return outsideAreaTimeToCheckOut;
    }

    public void setOutsideAreaTimeToCheckOut(Integer outsideAreaTimeToCheckOut) {
        this.outsideAreaTimeToCheckOut = outsideAreaTimeToCheckOut;
    }

    public Long getImageSmallId() {
        return imageSmallId;
    }

    public void setImageSmallId(Long imageSmallId) {
        this.imageSmallId = imageSmallId;
    }

    public Double getRating() {
        return rating;
    }

    public void setRating(Double rating) {
        this.rating = rating;
    }

    public Collection<VenueAllowedCheckInTypeTO> getVenueAllowedCheckInTypes() {
        return venueAllowedCheckInTypes;
    }

    public void setVenueAllowedCheckInTypes(Collection<VenueAllowedCheckInTypeTO> venueAllowedCheckInTypes) {
        this.venueAllowedCheckInTypes = venueAllowedCheckInTypes;
    }

    public Collection<VenueAllowedLanguageTO> getVenueAllowedLanguages() {
        return venueAllowedLanguages;
    }

    public void setVenueAllowedLanguages(Collection<VenueAllowedLanguageTO> venueAllowedLanguages) {
        this.venueAllowedLanguages = venueAllowedLanguages;
    }
}
