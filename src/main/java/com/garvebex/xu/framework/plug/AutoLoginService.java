/*
 * Contract for automatic login from session and request attribute maps, returning an int.
 */
package com.garvebex.xu.framework.plug;

import java.util.Map;

public interface AutoLoginService {
	int autoLogin(Map<String, Object> session, Map<String, Object> request); // 自动登录
}
