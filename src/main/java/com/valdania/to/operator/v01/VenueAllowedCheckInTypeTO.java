/*
 * Describes, for one check-in type, which extras go with it: a PIN code, contact data, delivery
 * and pick-up. Each flag is a boxed Boolean, so it can be true, false or unset (null).
 */
package com.valdania.to.operator.v01;

import com.valdania.to.ValdaniaTO;

public class VenueAllowedCheckInTypeTO implements ValdaniaTO {

	private CheckInTypeTO checkInTypeTO;
	
	/**
	 * Test these flags with Boolean.TRUE.equals(...) where null should count as false, because
	 * auto-unboxing a null flag throws NullPointerException.
	 */
	private Boolean requiresPinCode;
	private Boolean requiresContactData;
	
	private Boolean supportsDelivery;
	private Boolean supportsPickUp;
	
	public CheckInTypeTO getCheckInTypeTO() {
		return checkInTypeTO;
	}
	public void setCheckInTypeTO(CheckInTypeTO checkInTypeTO) {
		this.checkInTypeTO = checkInTypeTO;
	}
	public Boolean getRequiresPinCode() {
		return requiresPinCode;
	}
	public void setRequiresPinCode(Boolean requiresPinCode) {
		this.requiresPinCode = requiresPinCode;
	}
	public Boolean getRequiresContactData() {
		return requiresContactData;
	}
	public void setRequiresContactData(Boolean requiresContactData) {
		this.requiresContactData = requiresContactData;
	}
	public Boolean getSupportsDelivery() {
		return supportsDelivery;
	}
	public void setSupportsDelivery(Boolean supportsDelivery) {
		this.supportsDelivery = supportsDelivery;
	}
	public Boolean getSupportsPickUp() {
		return supportsPickUp;
	}
	public void setSupportsPickUp(Boolean supportsPickUp) {
		this.supportsPickUp = supportsPickUp;
	}
	
}
