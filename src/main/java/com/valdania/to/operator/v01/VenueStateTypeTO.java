package com.valdania.to.operator.v01;

/**
 * Unlike the other enums shown, this one does not implement ValdaniaTO.
 */
public enum VenueStateTypeTO {

	NEW, ACTIVE, INACTIVE, DELETED
}
