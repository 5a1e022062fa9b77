/*
 * Names the image kinds: small and large venue images and a menu image.
 */
package com.valdania.to.system.v01;

import com.valdania.to.ValdaniaTO;

public enum ImageTypeTO implements ValdaniaTO{
	VENUE_IMAGE_SMALL,
	VENUE_IMAGE_LARGE,
	MENU_IMAGE
}
