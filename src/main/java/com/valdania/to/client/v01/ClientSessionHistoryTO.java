/*
 * Groups one client session with the orders, messages and actions recorded for it. Each setter
 * stores the caller's collection reference as given, so later changes the caller makes to that
 * collection show through the getters. Each collection is null until set.
 */
package com.valdania.to.client.v01;

import com.valdania.to.ValdaniaTO;
import com.valdania.to.action.v01.ActionTO;
import com.valdania.to.message.v01.MessageTO;
import com.valdania.to.order.v01.OrderTO;

import java.util.Collection;

public class ClientSessionHistoryTO implements ValdaniaTO {

    private ClientSessionTO clientSession;
    private Collection<OrderTO> orders;
    private Collection<MessageTO> messages;
    /**
     * ActionTO orders itself newest first by processed or created time when these actions are put
     * in a sorted collection.
     */
    private Collection<ActionTO> actions;

    public ClientSessionTO getClientSession() {
        return clientSession;
    }

    public void setClientSession(ClientSessionTO clientSession) {
        this.clientSession = clientSession;
    }

    public Collection<OrderTO> getOrders() {
        return orders;
    }

    public void setOrders(Collection<OrderTO> orders) {
        this.orders = orders;
    }

    public Collection<MessageTO> getMessages() {
        return messages;
    }

    public void setMessages(Collection<MessageTO> messages) {
        this.messages = messages;
    }

    public Collection<ActionTO> getActions() {
        return actions;
    }

    public void setActions(Collection<ActionTO> actions) {
        this.actions = actions;
    }
}
