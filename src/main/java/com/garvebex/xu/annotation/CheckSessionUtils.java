/*
 * Reads the mark that CheckSessionInterceptor writes: a missing mark or 0 means valid, and -1
 * means the session check failed.
 */
package com.garvebex.xu.annotation;

import java.util.Map;

public class CheckSessionUtils {
	
	public static boolean isValidSession(Map<String, Object> parameters){
		if( (Integer)parameters.getOrDefault(DEFAULT_CHECK_SESSION_KEY_NAME, 0) == 0){
			return true;
		}else{
			return false;
		}
	}
	
	public final static String DEFAULT_CHECK_SESSION_KEY_NAME = "$$check_session$$";
	
}
