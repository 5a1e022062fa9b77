/*
 * Lists the kinds of front-end application: two Android apps, an iOS app and the web.
 */
package com.valdania.to.system.v01;

import com.valdania.to.ValdaniaTO;

public enum FeApplicationTypeTO implements ValdaniaTO{
	CLIENT_ANDROID_APP,
	B2B_ANDROID_APP,
	WEB,
	CLIENT_IOS_APP
}
