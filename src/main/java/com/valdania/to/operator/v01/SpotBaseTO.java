package com.valdania.to.operator.v01;

import com.valdania.to.ValdaniaTO;

import java.util.Collection;

/**
 * A spot as listed inside its group; SpotTO adds the link back to the group.
 */
public class SpotBaseTO implements ValdaniaTO {

    private Long id;

    private String name;

    /**
     * Boolean wrapper, so it may be null.
     */
    private Boolean active;

    /**
     * Null or empty when the spot needs no pin code.
     */
    private String pinCode;

    private String token;

    private Collection<SpotCheckInIdTO> checkInIds;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public String getPinCode() {
        return pinCode;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Collection<SpotCheckInIdTO> getCheckInIds() {
        return checkInIds;
    }

    public void setCheckInIds(Collection<SpotCheckInIdTO> checkInIds) {
        this.checkInIds = checkInIds;
    }

}
