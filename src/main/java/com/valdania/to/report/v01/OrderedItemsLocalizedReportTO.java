/*
 * Declares no fields or methods; it only implements ValdaniaTO.
 */
package com.valdania.to.report.v01;

import com.valdania.to.ValdaniaTO;

public class OrderedItemsLocalizedReportTO implements ValdaniaTO {

}
