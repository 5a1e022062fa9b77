/*
 * Carries a full order record. It holds identity and evidence number, the client session and name,
 * an overall state from OrderStateTypeTO, the item list, two prices and the spot. For each of the
 * accepted, ready, processed, rejected and canceled states it keeps a manager name and a message,
 * and four of those five also keep a time. Every field is a nullable reference written only by its
 * own setter. Nothing here checks that those per-state fields match orderStateType, so a caller
 * that moves the order to a new state must fill the matching fields itself.
 */
package com.valdania.to.order.v01;

import com.valdania.to.ValdaniaDataTO;
import com.valdania.to.operator.v01.SpotTO;

import java.util.Collection;
import java.util.Date;

public class OrderTO extends ValdaniaDataTO {
    private Long id;
    private String evidenceNumber;
    private String acceptedMessage;
    private String messageServiceManager;
    private String messageClient;
    /**
     * The session is kept only as an id, and clientName is stored beside it as its own field, so
     * the two can disagree if only one is set.
     */
    private Long clientSessionId;
    private String clientName;
    /**
     * This is the overall order state, while each OrderItemTO carries its own item state. Nothing
     * here keeps the two levels in agreement, so an order can be ACCEPTED while one of its items
     * is still NEW.
     */
    private OrderStateTypeTO orderStateType;
    /**
     * A boxed Integer, so null means no estimate was set; this class does not fix the unit.
     */
    private Integer estimatedDelivery;
    /**
     * The setter stores the caller's collection itself, not a copy, so adding to the returned
     * collection changes this order's items.
     */
    private Collection<OrderItemTO> orderItems;
    /**
     * orderPrice and finalPrice are two independent PriceTO references. Neither setter derives or
     * updates the other, so changing orderPrice leaves finalPrice as it was.
     */
    private PriceTO orderPrice;
    private PriceTO finalPrice;
    /**
     * Each manager name is a plain string, one per state, stored beside that state's message and,
     * where present, its Date.
     */
    private String serviceManagerAccepted;
    private String serviceManagerReady;
    private String serviceManagerProcessed;
    /**
     * Date objects are mutable and stored by reference, so changing a Date after passing it in
     * also changes what this order reports.
     */
    private Date acceptedTime;
    private String readyMessage;
    private Date readyTime;
    private String processedMessage;
    /**
     * A boxed Boolean with three values: true, false, and null when never set. Callers that unbox
     * it must handle null.
     */
    private Boolean closed;
    /**
     * Setting the rejection or cancellation fields does not clear the fields of earlier states, so
     * one order can carry both accepted and rejected values at once.
     */
    private Date rejectedTime;
    private String serviceManagerRejected;
    private String rejectedMessage;
    private Date canceledTime;
    private String serviceManagerCanceled;
    private String canceledMessage;

    /**
     * Holds a whole SpotTO object from the operator package rather than its id.
     */
    private SpotTO spot;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEvidenceNumber() {
        return evidenceNumber;
    }

    public void setEvidenceNumber(String evidenceNumber) {
        this.evidenceNumber = evidenceNumber;
    }

    public OrderStateTypeTO getOrderStateType() {
        return orderStateType;
    }

    public void setOrderStateType(OrderStateTypeTO orderStateType) {
        this.orderStateType = orderStateType;
    }

    public Integer getEstimatedDelivery() {
        return estimatedDelivery;
    }

    public void setEstimatedDelivery(Integer estimatedDelivery) {
        this.estimatedDelivery = estimatedDelivery;
    }

    public Collection<OrderItemTO> getOrderItems() {
        return orderItems;
    }

    public void setOrderItems(Collection<OrderItemTO> orderItems) {
        this.orderItems = orderItems;
    }

    public PriceTO getOrderPrice() {
        return orderPrice;
    }

    public void setOrderPrice(PriceTO orderPrice) {
        this.orderPrice = orderPrice;
    }

    public PriceTO getFinalPrice() {
        return finalPrice;
    }

    public void setFinalPrice(PriceTO finalPrice) {
        this.finalPrice = finalPrice;
    }

    public SpotTO getSpot() {
        return spot;
    }

    public void setSpot(SpotTO spot) {
        this.spot = spot;
    }

    public Long getClientSessionId() {
        return clientSessionId;
    }

    public void setClientSessionId(Long clientSessionId) {
        this.clientSessionId = clientSessionId;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getMessageClient() {
        return messageClient;
    }

    public void setMessageClient(String messageClient) {
        this.messageClient = messageClient;
    }

    public String getMessageServiceManager() {
        return messageServiceManager;
    }

    public void setMessageServiceManager(String messageServiceManager) {
        this.messageServiceManager = messageServiceManager;
    }

    public String getServiceManagerAccepted() {
        return serviceManagerAccepted;
    }

    public void setServiceManagerAccepted(String serviceManagerAccepted) {
        this.serviceManagerAccepted = serviceManagerAccepted;
    }

    public String getServiceManagerReady() {
        return serviceManagerReady;
    }

    public void setServiceManagerReady(String serviceManagerReady) {
        this.serviceManagerReady = serviceManagerReady;
    }

    public String getServiceManagerProcessed() {
        return serviceManagerProcessed;
    }

    public void setServiceManagerProcessed(String serviceManagerProcessed) {
        this.serviceManagerProcessed = serviceManagerProcessed;
    }

    public Date getAcceptedTime() {
        return acceptedTime;
    }

    public void setAcceptedTime(Date acceptedTime) {
        this.acceptedTime = acceptedTime;
    }

    public String getAcceptedMessage() {
        return acceptedMessage;
    }

    public void setAcceptedMessage(String acceptedMessage) {
        this.acceptedMessage = acceptedMessage;
    }

    public Date getReadyTime() {
        return readyTime;
    }

    public void setReadyTime(Date readyTime) {
        this.readyTime = readyTime;
    }

    public String getReadyMessage() {
        return readyMessage;
    }

    public void setReadyMessage(String readyMessage) {
        this.readyMessage = readyMessage;
    }

    public String getProcessedMessage() {
        return processedMessage;
    }

    public void setProcessedMessage(String processedMessage) {
        this.processedMessage = processedMessage;
    }

    public Boolean getClosed() {
        return closed;
    }

    public void setClosed(Boolean closed) {
        this.closed = closed;
    }

    public Date getRejectedTime() {
        return rejectedTime;
    }

    public void setRejectedTime(Date rejectedTime) {
        this.rejectedTime = rejectedTime;
    }

    public String getServiceManagerRejected() {
        return serviceManagerRejected;
    }

    public void setServiceManagerRejected(String serviceManagerRejected) {
        this.serviceManagerRejected = serviceManagerRejected;
    }

    public String getRejectedMessage() {
        return rejectedMessage;
    }

    public void setRejectedMessage(String rejectedMessage) {
        this.rejectedMessage = rejectedMessage;
    }

    public Date getCanceledTime() {
        return canceledTime;
    }

    public void setCanceledTime(Date canceledTime) {
        this.canceledTime = canceledTime;
    }

    public String getServiceManagerCanceled() {
        return serviceManagerCanceled;
    }

    public void setServiceManagerCanceled(String serviceManagerCanceled) {
        this.serviceManagerCanceled = serviceManagerCanceled;
    }

    public String getCanceledMessage() {
        return canceledMessage;
    }

    public void setCanceledMessage(String canceledMessage) {
        this.canceledMessage = canceledMessage;
    }
}
