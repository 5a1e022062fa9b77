/*
 * Extends the base operator data with one VenueDetailTO that describes the operator's venue.
 */
package com.valdania.to.operator.v01;

public class OperatorTO extends OperatorBaseTO{

    private VenueDetailTO venue;

    public VenueDetailTO getVenue() {
        return venue;
    }

    public void setVenue(VenueDetailTO venue) {
        this.venue = venue;
    }

}
