package com.valdania.to.operator.v01;

import com.valdania.to.ValdaniaTO;

public class VenueAllowedActionTO implements ValdaniaTO {

    /**
     * Action type code, looked up in the action code book.
     */
    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

}
