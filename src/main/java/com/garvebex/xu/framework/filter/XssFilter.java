/*
 * Servlet filter that replaces each incoming request with an XssHttpServletRequestWrapper before
 * passing it down the chain, so later filters and servlets read the request through that wrapper;
 * init and destroy do nothing.
 */
package com.garvebex.xu.framework.filter;

import com.garvebex.xu.framework.request.XssHttpServletRequestWrapper;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Xss过滤器
 * 
 *
 */
public class XssFilter implements Filter {

	// ============================================
	// 方法
	// ============================================
	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		// 用自己包装后的XssHttpServletRequestWrapper类来代替原来的ServletRequest
		XssHttpServletRequestWrapper request = new XssHttpServletRequestWrapper((HttpServletRequest) req);
		// Only the request is wrapped; the response goes on unchanged, and the cast above requires
		// an HTTP request.
		chain.doFilter(request, resp);
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
	}
}
