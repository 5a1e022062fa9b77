/*
 * Lists the states an action can be in: new, processed, expired.
 */
package com.valdania.to.action.v01;

import com.valdania.to.ValdaniaTO;

public enum ActionStateTypeTO implements ValdaniaTO {

    NEW, PROCESSED, EXPIRED
}
