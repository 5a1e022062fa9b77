/*
 * An error report that can only be written. Every field has a setter and none has a getter, so
 * code sets the values before sending and cannot read them back through this class. Nothing checks
 * the fields or ties them together, and any field left unset stays null.
 */
package com.valdania.to.system.v01;

import com.valdania.to.ValdaniaTO;

/**
 * An error report sent by a front-end application: which application and build, on which device,
 * and the stack trace in exception.
 */
public class FeApplicationErrorTO implements ValdaniaTO {

    private FeApplicationTypeTO feApplicationType;
    /**
     * The versions are Long wrappers, so one that is never set stays null rather than 0.
     */
    private Long majorVersion;
    private Long minorVersion;
    private String implementationBuild;
    private String deviceName;
    private String osVersion;
    private String imei;
    private String exception;

    public void setFeApplicationType(FeApplicationTypeTO feApplicationType) {
        this.feApplicationType = feApplicationType;
    }

    public void setMajorVersion(Long majorVersion) {
        this.majorVersion = majorVersion;
    }

    public void setMinorVersion(Long minorVersion) {
        this.minorVersion = minorVersion;
    }

    public void setImplementationBuild(String implementationBuild) {
        this.implementationBuild = implementationBuild;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    /**
     * Takes the trace as a single String, so the caller must turn the exception into text first.
     */
    public void setException(String exception) {
        this.exception = exception;
    }
}
