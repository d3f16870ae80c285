/*
 * Supplies the test context with a Spring component for each application plug-in interface, each
 * giving a fixed answer. WebTest can then tell from HTTP responses that the framework called it.
 * The one shared switch, refuse, turns the access filter against every uid.
 */
package com.garvebex.xu;

import com.garvebex.xu.auth.IAccessFilter;
import com.garvebex.xu.data.mybatis.IMapperContextBuilder;
import com.garvebex.xu.framework.log.SysLoggerContext;
import com.garvebex.xu.framework.plug.AutoLoginService;
import com.garvebex.xu.framework.plug.ViewDispatcher;
import com.garvebex.xu.framework.plug.ViewRealizer;
import com.garvebex.xu.framework.plug.ViewSessionBuilder;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.ModelAndView;

/**
 * The tests' own implementations of the plug-in interfaces that an application supplies.
 */
public class TestPlugins {
	/**
	 * Volatile because a test sets it on its own thread while Tomcat threads read it. Tests set it
	 * back to false in a finally block.
	 */
	public static volatile boolean refuse = false;

	@Component
	public static class AccessFilter implements IAccessFilter {
		/**
		 * The uid is ignored. While refuse is set, WebTest expects an Access Forbidden page and
		 * -403 codes.
		 */
		public boolean check(String uid) {
			return !refuse;
		}
	}

	@Component
	public static class AutoLogin implements AutoLoginService {
		/**
		 * Adds user=guest to the request map and returns 7. WebTest reads these back from
		 * load-session as $data$.user and $code$.
		 */
		public int autoLogin(Map<String, Object> session, Map<String, Object> request) {
			request.put("user", "guest");
			return 7;
		}
	}

	@Component
	public static class SessionBuilder implements ViewSessionBuilder {
		/**
		 * The session map holds only the logging GID. WebTest matches it against the xu-gid
		 * cookie.
		 */
		public Map<String, Object> build(HttpSession session) {
			return Collections.singletonMap("gid", SysLoggerContext.getGID());
		}
	}

	/**
	 * The bean name is the path that WebTest calls as /hello.dis and /app/hello.dis.
	 */
	@Component("/hello")
	public static class Dispatcher implements ViewDispatcher {
		public ModelAndView dispatch(HttpServletRequest request, HttpServletResponse response) {
			return new ModelAndView("/demo/user.html");
		}
	}

	@Component("/demo/user:html")
	public static class Realizer implements ViewRealizer {
		public void prepare(HttpServletRequest request, HttpServletResponse response, ModelAndView modelAndView) {
			// Copies xu_uid from the model into a header, where WebTest expects /demo/user.
			response.setHeader("X-Realized", (String) modelAndView.getModel().get("xu_uid"));
		}
	}

	@Component
	public static class ContextBuilder implements IMapperContextBuilder {
		public void setContext(Map<String, Object> context) {
			// The test.context statement returns this tenant value in WebTest.
			context.put("tenant", "t1");
		}
	}
}
