/*
 * Spring bean under the name viewNameTranslator that derives a default view name by removing the
 * context path from the request URI and then its first path segment.
 */
package com.garvebex.xu.framework.servlet;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

@Component("viewNameTranslator")
public class RequestToViewNameTranslator implements org.springframework.web.servlet.RequestToViewNameTranslator {
	
	@Override
	public String getViewName(HttpServletRequest request) throws Exception {
		String contextName = request.getContextPath();
		String uri = request.getRequestURI();
		// replaceFirst reads the context path as a regex.
		String uname = uri.replaceFirst(contextName, "");
		// "/app/demo/user.html" gives "/demo/user.html"; a path of one segment stays as it is
		if (uname.indexOf("/", 1) != -1) {
			uname = uname.substring(uname.indexOf("/", 1));
		}
		
		return uname;
	}
}
