/*
 * Three states for a message; reordering them changes their ordinal values.
 */
package com.valdania.to.message.v01;

import com.valdania.to.ValdaniaTO;

public enum MessageStateTypeTO implements ValdaniaTO{

    NEW, PROCESSED, EXPIRED,

}
