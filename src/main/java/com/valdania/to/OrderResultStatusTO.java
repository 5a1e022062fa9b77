package com.valdania.to;

/**
 * Result of creating an order; on success it carries the order's evidence number.
 */
public class OrderResultStatusTO extends ResultStatusTO {

    private String evidenceNumber;

    public String getEvidenceNumber() {

        return evidenceNumber;
    }

    public void setEvidenceNumber(String evidenceNumber) {

        this.evidenceNumber = evidenceNumber;
    }
}
