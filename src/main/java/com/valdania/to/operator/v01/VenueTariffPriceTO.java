/*
 * Holds a tariff price as a total, a one-time part and a period part, together with a currency
 * code string. The three amounts are set independently, and no code here adds the parts or checks
 * them against the total.
 */
package com.valdania.to.operator.v01;

import com.valdania.to.ValdaniaTO;

import java.math.BigDecimal;

public class VenueTariffPriceTO implements ValdaniaTO {
    /**
     * Compare these amounts with compareTo, because BigDecimal.equals treats 10.0 and 10.00 as
     * different.
     */
    private BigDecimal totalPrice;

    private BigDecimal oneTimeComponent;

    private BigDecimal periodComponent;

    private String currencyCode;

    public BigDecimal getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(BigDecimal totalPrice) {
        this.totalPrice = totalPrice;
    }

    public BigDecimal getOneTimeComponent() {
        return oneTimeComponent;
    }

    public void setOneTimeComponent(BigDecimal oneTimeComponent) {
        this.oneTimeComponent = oneTimeComponent;
    }

    public BigDecimal getPeriodComponent() {
        return periodComponent;
    }

    public void setPeriodComponent(BigDecimal periodComponent) {
        this.periodComponent = periodComponent;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

}
