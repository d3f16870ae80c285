/*
 * Login check: returns 0 when the session holds a user id, otherwise @CheckSession throws with its
 * not-logged-in message and error code -100.
 */
package com.garvebex.xu.auth;

import com.garvebex.xu.annotation.CheckSession;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 用户登录系统后检查
 */
@Component
public class SessionService {
	
	@CheckSession(errorMessage = "您尚未登录或登录已超时!")
	public int checkSession(Map<String, Object> inParameters, Map<String, Object> outParameters ) {
		return 0;
	}

}
