/*
 * Contract that builds a map of values from an HTTP session.
 */
package com.garvebex.xu.framework.plug;

import java.util.Map;

import javax.servlet.http.HttpSession;

public interface ViewSessionBuilder {
	Map<String, Object> build(HttpSession session); // 构造横向值
}
