package com.valdania.to.client.v01;

import com.valdania.to.ValdaniaTO;

/**
 * One entry of a code book: a code and its display name in the requested language.
 */
public class CodeBookTO implements ValdaniaTO {

    private String code;

    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
