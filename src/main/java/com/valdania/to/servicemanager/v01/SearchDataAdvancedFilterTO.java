/*
 * Carries the criteria for a broader search over orders, messages and actions. It holds three
 * on/off switches, a list of state types per kind, a date offset, client, session and spot ids,
 * and a result cap. Each accessor only reads or writes its field, with no checks, so whatever
 * reads the filter must handle the null defaults itself.
 */
package com.valdania.to.servicemanager.v01;

import com.valdania.to.action.v01.ActionStateTypeTO;
import com.valdania.to.message.v01.MessageStateTypeTO;
import com.valdania.to.order.v01.OrderStateTypeTO;

import java.util.Date;
import java.util.List;

public class SearchDataAdvancedFilterTO {
	/**
	 * All three kind switches start true, so a fresh filter selects every kind until a setter
	 * turns one off.
	 */
	private boolean orders=true;
	private boolean messages=true;
	private boolean actions=true;
	/**
	 * Starts as Boolean.FALSE rather than null, but the setter accepts null, so readers can still
	 * see three values: true, false or null.
	 */
	private Boolean closedOrders=Boolean.FALSE;
	/**
	 * The state lists stay null until set, and the setters store the caller's list reference
	 * without copying it, so later changes to that list show up here.
	 */
	private List<OrderStateTypeTO> orderStateTypes;
	private List<MessageStateTypeTO> messageStateTypes;
	private List<ActionStateTypeTO> actionStateTypes;
	/**
	 * The offset, the ids and maxResults have no default and stay null when unset.
	 */
	private Date offset;
	private Long clientSessionId;
	private Long clientId;
	private Long spotId;
	private Integer maxResults;
	
	
	public boolean isOrders() {
		return orders;
	}
	public void setOrders(boolean orders) {
		this.orders = orders;
	}
	public boolean isMessages() {
		return messages;
	}
	public void setMessages(boolean messages) {
		this.messages = messages;
	}
	public boolean isActions() {
		return actions;
	}
	public void setActions(boolean actions) {
		this.actions = actions;
	}
	public List<OrderStateTypeTO> getOrderStateTypes() {
		return orderStateTypes;
	}
	public void setOrderStateTypes(List<OrderStateTypeTO> orderStateTypes) {
		this.orderStateTypes = orderStateTypes;
	}
	public List<MessageStateTypeTO> getMessageStateTypes() {
		return messageStateTypes;
	}
	public void setMessageStateTypes(List<MessageStateTypeTO> messageStateTypes) {
		this.messageStateTypes = messageStateTypes;
	}
	public List<ActionStateTypeTO> getActionStateTypes() {
		return actionStateTypes;
	}
	public void setActionStateTypes(List<ActionStateTypeTO> actionStateTypes) {
		this.actionStateTypes = actionStateTypes;
	}
	public Date getOffset() {
		return offset;
	}
	public void setOffset(Date offset) {
		this.offset = offset;
	}
	public Long getClientSessionId() {
		return clientSessionId;
	}
	public void setClientSessionId(Long clientSessionId) {
		this.clientSessionId = clientSessionId;
	}
	public Long getClientId() {
		return clientId;
	}
	public void setClientId(Long clientId) {
		this.clientId = clientId;
	}
	public Long getSpotId() {
		return spotId;
	}
	public void setSpotId(Long spotId) {
		this.spotId = spotId;
	}
	
	public Integer getMaxResults() {
		return maxResults;
	}
	public void setMaxResults(Integer maxResults) {
		this.maxResults = maxResults;
	}
	public Boolean getClosedOrders() {
		return closedOrders;
	}
	public void setClosedOrders(Boolean closedOrders) {
		this.closedOrders = closedOrders;
	}
}
