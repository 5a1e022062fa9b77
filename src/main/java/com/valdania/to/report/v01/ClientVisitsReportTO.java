/*
 * Summarises one client's activity as a report row. It holds a nickname, first and last check-in
 * dates, and counts of check-ins, orders, actions and user messages. All of these are nullable
 * references with plain accessors.
 */
package com.valdania.to.report.v01;

import com.valdania.to.ValdaniaTO;

import java.util.Date;

public class ClientVisitsReportTO implements ValdaniaTO {
    private Long id;
    private String clientNickname;
    /**
     * Both dates are stored by reference, so changing a passed-in Date later changes this row.
     * Nothing checks that firstCheckIn comes before lastCheckIn.
     */
    private Date firstCheckIn;
    private Date lastCheckIn;
    /**
     * The counts are boxed Integer values, so null marks a count that was never filled in, which
     * is distinct from 0. No setter rejects negative numbers.
     */
    private Integer checkInCount;
    private Integer ordersCount;
    private Integer actionsCount;
    private Integer userMessagesCount;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getClientNickname() {
        return clientNickname;
    }

    public void setClientNickname(String clientNickname) {
        this.clientNickname = clientNickname;
    }

    public Date getFirstCheckIn() {
        return firstCheckIn;
    }

    public void setFirstCheckIn(Date firstCheckIn) {
        this.firstCheckIn = firstCheckIn;
    }

    public Date getLastCheckIn() {
        return lastCheckIn;
    }

    public void setLastCheckIn(Date lastCheckIn) {
        this.lastCheckIn = lastCheckIn;
    }

    public Integer getCheckInCount() {
        return checkInCount;
    }

    public void setCheckInCount(Integer checkInCount) {
        this.checkInCount = checkInCount;
    }

    public Integer getOrdersCount() {
        return ordersCount;
    }

    public void setOrdersCount(Integer ordersCount) {
        this.ordersCount = ordersCount;
    }

    public Integer getActionsCount() {
        return actionsCount;
    }

    public void setActionsCount(Integer actionsCount) {
        this.actionsCount = actionsCount;
    }

    public Integer getUserMessagesCount() {
        return userMessagesCount;
    }

    public void setUserMessagesCount(Integer userMessagesCount) {
        this.userMessagesCount = userMessagesCount;
    }
}
