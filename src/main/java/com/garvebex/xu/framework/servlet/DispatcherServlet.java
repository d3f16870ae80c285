package com.garvebex.xu.framework.servlet;

import com.garvebex.xu.env.Environment;

/**
 * The framework's dispatcher servlet: the async threads of DataController inherit the request
 * context, and Environment gets the servlet's config (init-param "mode") once its context is up.
 */
public class DispatcherServlet extends org.springframework.web.servlet.DispatcherServlet {

	public DispatcherServlet() {
		setThreadContextInheritable(true);
	}

	@Override
	protected void initFrameworkServlet() {
		Environment.init(getServletConfig());
	}
}
