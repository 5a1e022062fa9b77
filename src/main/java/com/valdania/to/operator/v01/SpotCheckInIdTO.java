/*
 * Pairs a check-in type with a string value. The class stores both as given and does not check
 * that the value fits the chosen type.
 */
package com.valdania.to.operator.v01;

import com.valdania.to.ValdaniaTO;

public class SpotCheckInIdTO implements ValdaniaTO{

    private CheckInTypeTO checkInType;

    private String value;

    public CheckInTypeTO getCheckInType() {
        return checkInType;
    }

    public void setCheckInType(CheckInTypeTO checkInType) {
        this.checkInType = checkInType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
