package com.valdania.to.operator.v01;

import com.valdania.to.ValdaniaTO;

public class VenueAllowedOrderStateTO implements ValdaniaTO {

    /**
     * Order state code, looked up in the order state code book.
     */
    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

}
