/*
 * A list row marking a check-in or check-out point. Its check-out flag decides where it sorts
 * among rows with the same time.
 */
package com.valdania.b2c.model.messages;

import java.util.Date;

public class DividerAdapterItem extends AdapterItem {

    private final boolean mCheckOut;

    public  DividerAdapterItem(Date date, String text, boolean isCheckOut) {
        this.date = date;
        this.text = text;
        mCheckOut = isCheckOut;
    }

    public boolean isCheckOut() {
        return mCheckOut;
    }

}
