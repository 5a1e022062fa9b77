/*
 * Bundles two independent collections, marketing messages and client visit reports, into one
 * transfer object. No code here links an entry of one collection to the other, and each accessor
 * returns or stores the caller's collection reference itself rather than a copy.
 */
package com.valdania.to.message.v01;

import com.valdania.to.ValdaniaTO;
import com.valdania.to.report.v01.ClientVisitsReportTO;

import java.util.Collection;

public class MarketingMessageHistoryTO implements ValdaniaTO {

    private Collection<MarketingMessageTO> marketingMessages;

    private Collection<ClientVisitsReportTO> clientVisitsReports;

    public Collection<MarketingMessageTO> getMarketingMessages() {
        return marketingMessages;
    }

    public void setMarketingMessages(Collection<MarketingMessageTO> marketingMessages) {
        this.marketingMessages = marketingMessages;
    }

    public Collection<ClientVisitsReportTO> getClientVisitsReports() {
        return clientVisitsReports;
    }

    public void setClientVisitsReports(Collection<ClientVisitsReportTO> clientVisitsReports) {
        this.clientVisitsReports = clientVisitsReports;
    }

}
