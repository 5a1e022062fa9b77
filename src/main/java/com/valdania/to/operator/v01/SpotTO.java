/*
 * Extends the base spot with its SpotGroupTO, so a caller can walk from a spot to its group and on
 * to a venue.
 */
package com.valdania.to.operator.v01;

public class SpotTO extends SpotBaseTO{

    private SpotGroupTO spotGroup;

    public SpotGroupTO getSpotGroup() {
        return spotGroup;
    }

    public void setSpotGroup(SpotGroupTO spotGroup) {
        this.spotGroup = spotGroup;
    }

}
