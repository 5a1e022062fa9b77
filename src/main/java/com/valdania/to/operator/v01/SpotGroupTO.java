/*
 * Adds a link from the group up to a VenueBaseTO, which is the last step in the spot-to-venue
 * chain.
 */
package com.valdania.to.operator.v01;

public class SpotGroupTO extends SpotGroupBaseTO{

    private VenueBaseTO venueBaseTO;

    public VenueBaseTO getVenueBaseTO() {
        return venueBaseTO;
    }

    public void setVenueBaseTO(VenueBaseTO venueBaseTO) {
        this.venueBaseTO = venueBaseTO;
    }

}
