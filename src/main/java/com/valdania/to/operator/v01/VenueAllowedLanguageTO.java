package com.valdania.to.operator.v01;

import com.valdania.to.ValdaniaTO;

public class VenueAllowedLanguageTO implements ValdaniaTO {

    /**
     * Language code, e.g. "en"; callers upper-case it before sending it to the server.
     */
    private String code;

    /**
     * Boolean wrapper, so it may be null.
     */
    private Boolean defaultLanguage;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Boolean getDefaultLanguage() {
        return defaultLanguage;
    }

    public void setDefaultLanguage(Boolean defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
    }

}
