/*
 * Joins the spot group's name and the spot's name with one space.
 */
package com.valdania.b2c.utils;

import com.valdania.to.operator.v01.SpotTO;

public class SpotHelper {
    public static String getSpotName(SpotTO spotTO) {
        return spotTO.getSpotGroup().getName() + " " + spotTO.getName();
    }
}
