/*
 * Holds the venue states to filter by. The field is protected, so subclasses can read or replace
 * it without going through the setter.
 */
package com.valdania.to.operator.v01;

import com.valdania.to.ValdaniaTO;

import java.util.Collection;

public class VenueFilterTO implements ValdaniaTO {

    protected Collection<VenueStateTypeTO> venueStates;

    public Collection<VenueStateTypeTO> getVenueStates() {
        return venueStates;
    }

    public void setVenueStates(Collection<VenueStateTypeTO> venueStates) {
        this.venueStates = venueStates;
    }

}
