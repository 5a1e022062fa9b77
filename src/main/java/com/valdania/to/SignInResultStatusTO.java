/*
 * Carries a sign-in result: the constructors pass an error code, and optionally a message, to the
 * superclass. The sign token is a separate field that is set afterwards through its setter.
 */
package com.valdania.to;

public class SignInResultStatusTO extends ResultStatusTO {

    private String signToken;

    public SignInResultStatusTO() {
    }

    public SignInResultStatusTO(Integer errorCode) {

        super(errorCode);
    }

    public SignInResultStatusTO(Integer errorCode, String errorMessage) {

        super(errorCode, errorMessage);
    }

    public String getSignToken() {

        return signToken;
    }

    public void setSignToken(String signToken) {

        this.signToken = signToken;
    }
}
