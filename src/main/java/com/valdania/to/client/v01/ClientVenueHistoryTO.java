/*
 * Wraps a collection of client session histories. The field has package access, so classes in this
 * package can reach it without the getter.
 */
package com.valdania.to.client.v01;

import com.valdania.to.ValdaniaTO;

import java.util.Collection;

public class ClientVenueHistoryTO implements ValdaniaTO {

    Collection<ClientSessionHistoryTO> clientSessionHistoryCollection;

    public Collection<ClientSessionHistoryTO> getClientSessionHistoryCollection() {
        return clientSessionHistoryCollection;
    }

    public void setClientSessionHistoryCollection(Collection<ClientSessionHistoryTO> clientSessionHistoryCollection) {
        this.clientSessionHistoryCollection = clientSessionHistoryCollection;
    }
}
