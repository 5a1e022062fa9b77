/*
 * Bundles several code books into one transfer object: venue states, action types, order states,
 * check-in types, currencies, measure units, languages and partnership types. Each setter stores
 * the passed collection directly, with no copy or check, and each list stays null until set.
 * Getters and setters come in pairs, one pair per list, and nothing else changes state.
 */
package com.valdania.to.client.v01;

import com.valdania.to.ValdaniaTO;

import java.util.Collection;

public class CodeBookListTO implements ValdaniaTO {

    private Collection<CodeBookTO> venueStateType;
    private Collection<CodeBookTO> actionType;
    /**
     * This is the only list typed with OrderStateCodeBookTO rather than CodeBookTO, so its setter
     * accepts only that type.
     */
    private Collection<OrderStateCodeBookTO> orderStateType;
    private Collection<CodeBookTO> checkInType;
    private Collection<CodeBookTO> currencyType;
    private Collection<CodeBookTO> measureUnitType;
    private Collection<CodeBookTO> languages;
    private Collection<CodeBookTO> partnershipType;

    public Collection<CodeBookTO> getActionType() {
        return actionType;
    }

    public void setActionType(Collection<CodeBookTO> actionType) {
        this.actionType = actionType;
    }

    public Collection<CodeBookTO> getCurrencyType() {
        return currencyType;
    }

    public void setCurrencyType(Collection<CodeBookTO> currencyType) {
        this.currencyType = currencyType;
    }

    public Collection<CodeBookTO> getMeasureUnitType() {
        return measureUnitType;
    }

    public void setMeasureUnitType(Collection<CodeBookTO> measureUnitType) {
        this.measureUnitType = measureUnitType;
    }

    public Collection<CodeBookTO> getVenueStateType() {
        return venueStateType;
    }

    public void setVenueStateType(Collection<CodeBookTO> venueStateType) {
        this.venueStateType = venueStateType;
    }

    public Collection<CodeBookTO> getLanguages() {
        return languages;
    }

    public void setLanguages(Collection<CodeBookTO> languages) {
        this.languages = languages;
    }

    public Collection<CodeBookTO> getPartnershipType() {
        return partnershipType;
    }

    public void setPartnershipType(Collection<CodeBookTO> partnershipType) {
        this.partnershipType = partnershipType;
    }

    public Collection<OrderStateCodeBookTO> getOrderStateType() {
        return orderStateType;
    }

    public void setOrderStateType(Collection<OrderStateCodeBookTO> orderStateType) {
        this.orderStateType = orderStateType;
    }

    public Collection<CodeBookTO> getCheckInType() {
        return checkInType;
    }

    public void setCheckInType(Collection<CodeBookTO> checkInType) {
        this.checkInType = checkInType;
    }
}
