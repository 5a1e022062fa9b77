/*
 * Bundles the orders, messages and actions that a search returns and can merge them into one
 * sorted list; for Collections.sort to compile, all three must be ValdaniaDataTO subtypes with a
 * natural order.
 */
package com.valdania.to.servicemanager.v01;

import com.valdania.to.ValdaniaDataTO;
import com.valdania.to.action.v01.ActionTO;
import com.valdania.to.message.v01.MessageTO;
import com.valdania.to.order.v01.OrderTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SearchDataResultTO{
	/**
	 * The collections start empty, not null, so createSortedData works on a fresh result; passing
	 * null to a setter makes addAll throw NullPointerException there.
	 */
	private Collection<OrderTO> orders=new ArrayList<OrderTO>();
	private Collection<MessageTO> messages=new ArrayList<MessageTO>();
	private Collection<ActionTO> actions=new ArrayList<ActionTO>();
	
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
	/**
	 * Copies all three into a new list, so the stored collections keep their order; 2 orders, 1
	 * message and 0 actions give 3 sorted items.
	 */
	public Collection<ValdaniaDataTO> createSortedData() {
		List<ValdaniaDataTO> data=new ArrayList<ValdaniaDataTO>();
		data.addAll(orders);
		data.addAll(messages);
		data.addAll(actions);
		Collections.sort(data);
		return data;
	}
}
