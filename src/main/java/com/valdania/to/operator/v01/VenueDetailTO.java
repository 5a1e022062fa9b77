/*
 * Extends VenueTO with four text blocks held as localized message groups, plus the venue's service
 * managers. The MessageTO used here is the one in this package, a set of LocalizedMessageTO under
 * one id, not the message record in the message package. The plain-string longText, loyaltyInfo
 * and openingHours inherited from VenueTO sit beside these groups, and no code here copies values
 * between them.
 */
package com.valdania.to.operator.v01;

import com.valdania.to.servicemanager.v01.ServiceManagerTO;

import java.util.Collection;

public class VenueDetailTO extends VenueTO {

    private MessageTO shortTextMessage;

    private MessageTO longTextMessage;

    private MessageTO loyaltyInfoMessage;

    private MessageTO openingHoursMessage;

    private Collection<ServiceManagerTO> serviceManagers;

    public MessageTO getShortTextMessage() {
        return shortTextMessage;
    }

    public void setShortTextMessage(MessageTO shortTextMessage) {
        this.shortTextMessage = shortTextMessage;
    }

    public MessageTO getLongTextMessage() {
        return longTextMessage;
    }

    public void setLongTextMessage(MessageTO longTextMessage) {
        this.longTextMessage = longTextMessage;
    }

    public MessageTO getLoyaltyInfoMessage() {
        return loyaltyInfoMessage;
    }

    public void setLoyaltyInfoMessage(MessageTO loyaltyInfoMessage) {
        this.loyaltyInfoMessage = loyaltyInfoMessage;
    }

    public MessageTO getOpeningHoursMessage() {
        return openingHoursMessage;
    }

    public void setOpeningHoursMessage(MessageTO openingHoursMessage) {
        this.openingHoursMessage = openingHoursMessage;
    }

    public Collection<ServiceManagerTO> getServiceManagers() {
        return serviceManagers;
    }

    public void setServiceManagers(Collection<ServiceManagerTO> serviceManagers) {
        this.serviceManagers = serviceManagers;
    }

}
