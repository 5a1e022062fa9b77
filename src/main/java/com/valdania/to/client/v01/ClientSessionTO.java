/*
 * A plain transfer object for a client's session at a spot. Each field has a getter and a setter
 * that store and return the reference as given, with no checks and no copying. The spot and the
 * check-in type are nested operator transfer objects, so the session carries them whole rather
 * than as ids.
 */
package com.valdania.to.client.v01;

import com.valdania.to.ValdaniaTO;
import com.valdania.to.operator.v01.CheckInTypeTO;
import com.valdania.to.operator.v01.SpotTO;

import java.util.Date;

/**
 * A client's check-in at a venue spot. checkOut stays null while the session is active.
 */
public class ClientSessionTO implements ValdaniaTO {

    private Long id;

    private Long venueId;

    private String sessionToken;

    /**
     * Boolean wrapper, so it may be null.
     */
    private Boolean active;

    /**
     * Date is mutable and the setter keeps the caller's instance, so a later change to that Date
     * also changes this session's check-in time.
     */
    private Date checkIn;

    private Date checkOut;

    private SpotTO spot;

    /**
     * Bean property is checkInTypeTO, as in VenueAllowedCheckInTypeTO.
     */
    private CheckInTypeTO checkInTypeTO;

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

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    /**
     * Returns the wrapper itself; unboxing it in a condition throws NullPointerException when the
     * value is null.
     */
    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Date getCheckIn() {
        return checkIn;
    }

    public void setCheckIn(Date checkIn) {
        this.checkIn = checkIn;
    }

    public Date getCheckOut() {
        return checkOut;
    }

    public void setCheckOut(Date checkOut) {
        this.checkOut = checkOut;
    }

    public SpotTO getSpot() {
        return spot;
    }

    public void setSpot(SpotTO spot) {
        this.spot = spot;
    }

    public CheckInTypeTO getCheckInTypeTO() {
        return checkInTypeTO;
    }

    public void setCheckInTypeTO(CheckInTypeTO checkInTypeTO) {
        this.checkInTypeTO = checkInTypeTO;
    }
}
