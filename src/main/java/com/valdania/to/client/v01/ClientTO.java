/*
 * Holds a client's account data as plain fields, with no validation. password, facebookId and
 * preferredLanguageCode have setters but no getters: code fills them for the request body and
 * cannot read them back through this class. The other fields can be both set and read.
 */
package com.valdania.to.client.v01;

import com.valdania.to.ValdaniaTO;

/**
 * The signed-up client. Sent as the sign-up body, where password and facebookId are filled, and
 * returned by the server with the sign token.
 */
public class ClientTO implements ValdaniaTO {

    private String email;

    private String password;

    private String facebookId;

    private String firstName;

    private String lastName;

    private String nickname;

    private String phoneNumber;

    private String preferredLanguageCode;

    /**
     * Null until setSignToken is called or a server reply that carries the token fills it.
     */
    private String signToken;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Stores the value exactly as given; nothing here hashes or checks it.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPreferredLanguageCode(String preferredLanguageCode) {
        this.preferredLanguageCode = preferredLanguageCode;
    }

    public String getSignToken() {
        return signToken;
    }

    public void setSignToken(String signToken) {
        this.signToken = signToken;
    }
}
