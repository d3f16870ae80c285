/*
 * Contract that handles an HTTP request and response and produces the Spring ModelAndView to
 * render.
 */
package com.garvebex.xu.framework.plug;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

public interface ViewDispatcher {
	ModelAndView dispatch(HttpServletRequest request, HttpServletResponse response); // 获取Model值
}
