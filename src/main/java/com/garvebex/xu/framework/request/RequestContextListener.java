/*
 * Rejects HTTP requests whose servlet path plus path info contains /views/ or /models/ by
 * throwing, and passes every other request to Spring's RequestContextListener, which binds it to
 * the thread.
 */
package com.garvebex.xu.framework.request;

import java.util.regex.Pattern;

import javax.servlet.ServletRequestEvent;
import javax.servlet.http.HttpServletRequest;

public class RequestContextListener extends org.springframework.web.context.request.RequestContextListener {
	private Pattern pattern = Pattern.compile("(/views/.*)|(/models/.*)");
	
	@Override
	public void requestInitialized(ServletRequestEvent requestEvent) {
		if (requestEvent.getServletRequest() instanceof HttpServletRequest) {
			HttpServletRequest request = ((HttpServletRequest) requestEvent.getServletRequest());
			String uri = request.getRequestURI();
			// the decoded, normalized path that the container serves, not the raw URI
			String uname = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
			// find() matches anywhere in the path, so /a/views/x is refused as well.
			if (pattern.matcher(uname).find())
				throw new IllegalArgumentException("Access Forbidden: " + uri);
		}
		
		super.requestInitialized(requestEvent);
	}
}
