/*
 * Holds a simpler search filter with the same three kind switches and a result cap, but only one
 * state type per kind instead of lists; it has no logic beyond plain field access.
 */
package com.valdania.to.servicemanager.v01;

import com.valdania.to.action.v01.ActionStateTypeTO;
import com.valdania.to.message.v01.MessageStateTypeTO;
import com.valdania.to.order.v01.OrderStateTypeTO;

public class SearchDataFilterTO {
	/**
	 * Each kind switch defaults to true, so an untouched filter covers orders, messages and
	 * actions alike.
	 */
	private boolean orders=true;
	private boolean messages=true;
	private boolean actions=true;
	/**
	 * One state per kind, null until set; unlike the advanced filter, there are no date, client or
	 * spot criteria here.
	 */
	private OrderStateTypeTO orderStateTypeTO;
	private MessageStateTypeTO messageStateTypeTO;
	private ActionStateTypeTO actionStateTypeTO;
	/**
	 * Null when unset; nothing here bounds its value.
	 */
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
	public OrderStateTypeTO getOrderStateTypeTO() {
		return orderStateTypeTO;
	}
	public void setOrderStateTypeTO(OrderStateTypeTO orderStateTypeTO) {
		this.orderStateTypeTO = orderStateTypeTO;
	}
	public MessageStateTypeTO getMessageStateTypeTO() {
		return messageStateTypeTO;
	}
	public void setMessageStateTypeTO(MessageStateTypeTO messageStateTypeTO) {
		this.messageStateTypeTO = messageStateTypeTO;
	}
	public ActionStateTypeTO getActionStateTypeTO() {
		return actionStateTypeTO;
	}
	public void setActionStateTypeTO(ActionStateTypeTO actionStateTypeTO) {
		this.actionStateTypeTO = actionStateTypeTO;
	}
	public Integer getMaxResults() {
		return maxResults;
	}
	public void setMaxResults(Integer maxResults) {
		this.maxResults = maxResults;
	}
}
