/*
 * Carries one message as flat state: its text, its lifecycle state and its type, plus whom and
 * where it concerns, given as a service manager name, a client name and session id, and a SpotTO.
 * Through SpotTO the message reaches a SpotGroupTO and from there a VenueBaseTO, so a caller can
 * follow a message to its venue. Every accessor is a plain get or set with no validation.
 */
package com.valdania.to.message.v01;

import com.valdania.to.ValdaniaDataTO;
import com.valdania.to.operator.v01.SpotTO;

public class MessageTO extends ValdaniaDataTO {

    private Long id;

    private String text;

    private MessageStateTypeTO messageState;

    private MessageTypeTO messageType;

    private String serviceManagerName;

    private SpotTO spot;

    /**
     * This is a boxed Long, so it stays null until set, and unboxing it to long while it is null
     * throws NullPointerException.
     */
    private Long clientSessionId;

    private String clientName;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public MessageStateTypeTO getMessageState() {
        return messageState;
    }

    public void setMessageState(MessageStateTypeTO messageState) {
        this.messageState = messageState;
    }

    public MessageTypeTO getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageTypeTO messageType) {
        this.messageType = messageType;
    }

    public String getServiceManagerName() {
        return serviceManagerName;
    }

    public void setServiceManagerName(String serviceManagerName) {
        this.serviceManagerName = serviceManagerName;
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

}
