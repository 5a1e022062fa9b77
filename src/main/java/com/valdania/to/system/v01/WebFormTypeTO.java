/*
 * Enumerates eight web form kinds, from contact and newsletter subscription to support and
 * activation.
 */
package com.valdania.to.system.v01;

import com.valdania.to.ValdaniaTO;

public enum WebFormTypeTO implements ValdaniaTO{
	WEB_FORM_CONTACT,
	WEB_FORM_NEWSLETTER_SUBSCRIBE,
	WEB_FORM_RECOMMEND_ESTABLISHMENT,
	WEB_FORM_WRITE_US,
	WEB_FORM_TRY_OUT,
	WEB_FORM_SUPPORT,
	WEB_FORM_MCM,
	WEB_FORM_ACTIVATE
}
