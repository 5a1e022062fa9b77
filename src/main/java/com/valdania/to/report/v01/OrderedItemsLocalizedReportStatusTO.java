/*
 * Three status values for the localized ordered-items report.
 */
package com.valdania.to.report.v01;

import com.valdania.to.ValdaniaTO;

public enum OrderedItemsLocalizedReportStatusTO implements ValdaniaTO {
    INPROCESS,
    FAILURE,
    DONE
}
