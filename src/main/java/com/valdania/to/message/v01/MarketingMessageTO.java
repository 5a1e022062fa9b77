/*
 * Declares no fields or methods; it only implements ValdaniaTO.
 */
package com.valdania.to.message.v01;

import com.valdania.to.ValdaniaTO;

public class MarketingMessageTO implements ValdaniaTO {

}
