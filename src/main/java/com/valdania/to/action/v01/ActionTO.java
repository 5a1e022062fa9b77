/*
 * Transfer object for an action, holding its id, state, type code, service manager name, spot,
 * client session id and client name. It also inherits the timestamps and the newest-first ordering
 * of the base class. Every field is a plain property that stays null until it is set.
 */
package com.valdania.to.action.v01;

import com.valdania.to.ValdaniaDataTO;
import com.valdania.to.operator.v01.SpotTO;

public class ActionTO extends ValdaniaDataTO {

    private Long id;
    /**
     * Holds one of NEW, PROCESSED or EXPIRED, or null when unset.
     */
    private ActionStateTypeTO actionState;
    private String actionTypeCode;
    private String serviceManagerName;
    /**
     * Java serialization of an action also writes this spot, so SpotTO must be serializable for
     * that to succeed.
     */
    private SpotTO spot;
    private Long clientSessionId;
    private String clientName;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ActionStateTypeTO getActionState() {
        return actionState;
    }

    public void setActionState(ActionStateTypeTO actionState) {
        this.actionState = actionState;
    }

    public String getActionTypeCode() {
        return actionTypeCode;
    }

    public void setActionTypeCode(String actionTypeCode) {
        this.actionTypeCode = actionTypeCode;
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
