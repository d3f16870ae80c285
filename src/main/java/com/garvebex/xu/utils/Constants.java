/*
 * Holds the session attribute key that SessionUtils reads as the user id.
 */
package com.garvebex.xu.utils;

public class Constants {
	
	public static final String SESSION_KEY_USERID = "sysuserid";

}
