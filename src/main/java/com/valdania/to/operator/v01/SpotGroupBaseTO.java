package com.valdania.to.operator.v01;

import com.valdania.to.ValdaniaTO;

import java.util.Collection;

/**
 * The spots here carry no group of their own; SpotGroupTO adds the venue.
 */
public class SpotGroupBaseTO implements ValdaniaTO {

    private String name;

    private Collection<SpotBaseTO> spots;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Collection<SpotBaseTO> getSpots() {
        return spots;
    }

    public void setSpots(Collection<SpotBaseTO> spots) {
        this.spots = spots;
    }

}
