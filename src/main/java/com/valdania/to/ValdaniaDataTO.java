/*
 * Base transfer object holding created, expired and processed timestamps. Its comparison sorts
 * instances newest first by processed time, or by created time when an instance has no processed
 * time. The expired time plays no part in ordering.
 */
package com.valdania.to;

import java.util.Date;

public class ValdaniaDataTO implements ValdaniaTO, Comparable<ValdaniaDataTO> {

    private Date createdTime;
    private Date expiredTime;
    private Date processedTime;

    public Date getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public Date getProcessedTime() {
        return processedTime;
    }

    public void setProcessedTime(Date processedTime) {
        this.processedTime = processedTime;
    }

    public Date getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(Date expiredTime) {
        this.expiredTime = expiredTime;
    }

    /**
     * The effective date is processedTime if set, else createdTime. Dates are compared
     * that-to-this, so later dates come first: an item processed at 10:00 sorts before one created
     * at 09:00. Any instance with an effective date sorts before one without, since a null
     * thatDate gives -1. An instance that equals the other gives 0 before any date is looked at.
     */
    public int compareTo(ValdaniaDataTO that) {

        int result;
        if(this.equals(that)) {
            result = 0;
        } else {
            Date thisDate = getProcessedTime() != null ? getProcessedTime() : getCreatedTime();
            Date thatDate = that.getProcessedTime() != null ? that.getProcessedTime() : that.getCreatedTime();
            // Distinct objects with the same effective date, or with none, return 0, so a sorted
            // set keeps only one of them.
            result = (thisDate != null && thatDate != null
                    ? thatDate.compareTo(thisDate)
                    : (thisDate != null ? -1 : (thatDate != null ? 1 : 0)));
        }

        return result;
    }

}
