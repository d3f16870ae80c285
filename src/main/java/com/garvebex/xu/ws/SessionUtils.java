/*
 * Bridges the HTTP session into WebSocket handling: buildHttpSession stores the current request's
 * session in the handshake attributes map, and the getters later read it back from a message's
 * session attributes.
 */
package com.garvebex.xu.ws;

import com.garvebex.xu.utils.Constants;

import java.util.Map;

import javax.servlet.http.HttpSession;

import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class SessionUtils {
	
	public static final String WSSESSION_KEY_HTTPSESSION_ = "WSSESSION_KEY_HTTPSESSION_";

	public static void buildHttpSession(Map<String, Object> attributes) {
		// Needs a servlet request bound to the current thread; getSession creates a session when
		// none exists.
		HttpSession httpSession = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest().getSession();
		attributes.put(WSSESSION_KEY_HTTPSESSION_, httpSession);
	}
	
	public static HttpSession getHttpSession(SimpMessageHeaderAccessor headerAccessor) {
		Object httpSession = headerAccessor.getSessionAttributes().get(WSSESSION_KEY_HTTPSESSION_);
		// Null when buildHttpSession never ran for this WebSocket session.
		return (HttpSession)httpSession;
	}
	
	public static String getWebSocketUserId(SimpMessageHeaderAccessor headerAccessor) {
		String id = null;
		HttpSession httpSession = getHttpSession(headerAccessor);
		if (httpSession != null) {
			id = (String)httpSession.getAttribute(Constants.SESSION_KEY_USERID);
			// fall back to the HTTP session id when no user is logged in
			if (id == null) {
				id = httpSession.getId();
			}
		}
		// Null only when no HTTP session was stored.
		return id;
	}
	
}
