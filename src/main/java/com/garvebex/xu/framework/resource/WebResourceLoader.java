/*
 * Resolves resource paths to URLs through a servlet context held in a static field, so
 * registerServletContext must run before load; a malformed path prints the error and yields null.
 */
package com.garvebex.xu.framework.resource;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;

import org.springframework.stereotype.Component;

@Component
public class WebResourceLoader implements ResourceLoader {
	private static ServletContext context = null;
	
	public static void registerServletContext(ServletContext servletContext) {
		context = servletContext;
	}
	
	@Override
	public URL load(String path) {
		try {
			return context.getResource(path);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}
}
