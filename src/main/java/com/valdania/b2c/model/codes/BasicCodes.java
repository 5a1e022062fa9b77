/*
 * Three public string constants, each holding text identical to its own field name.
 */
package com.valdania.b2c.model.codes;

public class BasicCodes {
    public static final String PAY_CARD = "PAY_CARD";
    public static final String PAY_CASH = "PAY_CASH";
    public static final String CALL_WAITER = "CALL_WAITER";
}
