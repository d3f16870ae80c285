/*
 * Keeps process-wide static state for the web application: a run mode string and two Spring
 * contexts looked up from the servlet context. init stores one context and reads the optional
 * "mode" init parameter, and onLoaded stores the other. getApplicationContext prefers the context
 * found for the request bound to the current thread and otherwise falls back to the stored ones,
 * so outside a request it yields null until a setup call has stored a context.
 */
package com.garvebex.xu.env;

import java.util.Optional;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.servlet.support.RequestContextUtils;

public class Environment {
	public static String MODE = "product";
	private static ApplicationContext servletApplicationContext = null;
	private static ApplicationContext applicationContext = null;

	public static boolean isDevelopMode() {
		// The comparison ignores case: "Product" is production, while "dev" or any other value is
		// develop mode.
		return !"product".equalsIgnoreCase(MODE);
	}

	public static void init(ServletConfig config) {
		Optional<String> mode = Optional.ofNullable(config.getInitParameter("mode"));
		MODE = mode.orElse(MODE);

		servletApplicationContext = WebApplicationContextUtils.getWebApplicationContext(config.getServletContext());
	}
	public static void onLoaded(ServletContext context) {
		applicationContext = WebApplicationContextUtils.getWebApplicationContext(context);
	}

	public static ApplicationContext getApplicationContext() {
		ServletRequestAttributes attrs = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		if (attrs!=null) {
			HttpServletRequest request = attrs.getRequest();
			ApplicationContext icontext = null;
			if (request != null) {
				icontext = RequestContextUtils.findWebApplicationContext(request);
			}
			if (icontext != null) {
				return icontext;
			}
		}
		return servletApplicationContext == null ? applicationContext : servletApplicationContext;
	}
}
