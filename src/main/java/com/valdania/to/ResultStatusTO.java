package com.valdania.to;

/**
 * The server's answer to a call that returns no data. errorCode is OK on success; any other value
 * is a failure, described by errorMessage.
 */
public class ResultStatusTO implements ValdaniaTO {

    /**
     * errorCode values. Static, so neither Gson nor Java serialization writes them. Compare with
     * equals, since errorCode is an Integer and may be null.
     */
    public static final Integer OK = 0;
    /**
     * A sign-in with an unknown email or a wrong password.
     */
    public static final Integer INVALID_CREDENTIALS = 1;

    private Integer errorCode;

    private String errorMessage;

    public ResultStatusTO() {
    }

    public ResultStatusTO(Integer errorCode) {

        this.errorCode = errorCode;
    }

    public ResultStatusTO(Integer errorCode, String errorMessage) {

        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public Integer getErrorCode() {

        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {

        this.errorCode = errorCode;
    }
}
