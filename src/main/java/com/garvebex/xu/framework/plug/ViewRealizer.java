/*
 * Contract that adds values to an existing Spring ModelAndView, given the current HTTP request and
 * response.
 */
package com.garvebex.xu.framework.plug;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

public interface ViewRealizer {
	void prepare(HttpServletRequest request, HttpServletResponse response, ModelAndView modelAndView); // 准备横向值
}
