package com.valdania.to.client.v01;

/**
 * An order state entry; the sequence number orders the states an order passes through.
 */
public class OrderStateCodeBookTO extends CodeBookTO {

    private Integer sequenceNumber;

    public Integer getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(Integer sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
}
