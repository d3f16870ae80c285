/*
 * Wraps a servlet request so that values read through getParameter and getParameterValues come
 * back HTML-escaped by Spring's HtmlUtils, for example < as &lt;. Absent parameters stay null.
 */
package com.garvebex.xu.framework.request;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.web.util.HtmlUtils;

/**
 * 参数值经过HTML转义的请求
 */
public class XssHttpServletRequestWrapper extends HttpServletRequestWrapper {

	public XssHttpServletRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	@Override
	public String getParameter(String name) {
		String value = super.getParameter(name);
		return value == null ? null : HtmlUtils.htmlEscape(value);
	}

	@Override
	public String[] getParameterValues(String name) {
		String[] values = super.getParameterValues(name);
		if (values == null) {
			return null;
		}
		// A new array is filled, so the wrapped request's own array is never written to.
		String[] escaped = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			escaped[i] = HtmlUtils.htmlEscape(values[i]);
		}
		return escaped;
	}
}
