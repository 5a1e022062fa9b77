/*
 * Has no fields or methods of its own beyond implementing ValdaniaTO.
 */
package com.valdania.to.operator.v01;

import com.valdania.to.ValdaniaTO;

public class LocalizedMessageTO implements ValdaniaTO {

}
