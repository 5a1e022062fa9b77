/*
 * Five distinct int identifiers, numbered 11 through 15 and unique within the class.
 */
package com.valdania.b2c.utils;

public class LoaderIds {
	public static final int MESSAGES = 11;
	public static final int INFO = 12;
	public static final int OPTIONS_FRAG_INFOS = 13;
	public static final int UNREAD = 14;
	public static final int MAIN_INFOS = 15;
}
