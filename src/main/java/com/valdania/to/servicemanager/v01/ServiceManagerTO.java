/*
 * An empty type with no data of its own; it only implements ValdaniaTO.
 */
package com.valdania.to.servicemanager.v01;

import com.valdania.to.ValdaniaTO;

public class ServiceManagerTO implements ValdaniaTO {

}
