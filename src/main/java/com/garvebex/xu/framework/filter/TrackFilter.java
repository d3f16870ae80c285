/*
 * Servlet filter that sets up the per-thread log context for each request, logs one info line
 * describing the caller, then passes the request on and clears the context in a finally block. It
 * works through SysLoggerContext's thread-local map: initContext creates it with a fresh sid,
 * initHttpLogContext adds the session id, user and gid cookie, and the info call prints those ids
 * before the tracked fields.
 */
package com.garvebex.xu.framework.filter;

import com.garvebex.xu.framework.log.SysLoggerContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 追踪过滤器
 * 
 *
 */
public class TrackFilter implements Filter {

	// ============================================
	// 域
	// ============================================
	private static final Logger log = LoggerFactory.getLogger(TrackFilter.class);

	// ============================================
	// 方法
	// ============================================
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		/////////////////////////////////////////////////////////////////////////////////////////////////////////
		// 初始化日志上下文
		/////////////////////////////////////////////////////////////////////////////////////////////////////////
		SysLoggerContext.initContext();
		// Must run before the chain writes the response, because it may add the gid cookie to that
		// response and calls getSession, which creates a session when none exists.
		SysLoggerContext.initHttpLogContext(servletRequest, servletResponse);
		// 记录请求跟踪日志
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		Map<String, String> trackData = new HashMap<String, String>();
		trackData.put("User-Agent", request.getHeader("User-Agent"));
		trackData.put("Referer", request.getHeader("Referer"));
		// X-Real-IP is preferred when present, since behind a proxy getRemoteAddr would give the
		// proxy's address; the header value is taken as sent.
		trackData.put("Client-Address", request.getHeader("X-Real-IP") != null ? request.getHeader("X-Real-IP") : request.getRemoteAddr());
		trackData.put("Server-Name", request.getServerName());
		trackData.put("Url", request.getRequestURI());
		SysLoggerContext.info(log, trackData);

		// Clearing in finally removes the thread-local map even when the chain throws, so a pooled
		// thread never carries this request's ids into the next request.
		try {
			/////////////////////////////////////////////////////////////////////////////////////////////////////////
			// 执行
			/////////////////////////////////////////////////////////////////////////////////////////////////////////
			filterChain.doFilter(servletRequest, servletResponse);
		} finally {
			/////////////////////////////////////////////////////////////////////////////////////////////////////////
			// 清除日志上下文
			/////////////////////////////////////////////////////////////////////////////////////////////////////////
			SysLoggerContext.clearLogContext();
		}
	}

	@Override
	public void destroy() {

	}

}
