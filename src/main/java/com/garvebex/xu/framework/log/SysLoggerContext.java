/*
 * Keeps a per-thread map of tracing ids (an sid per context, a long-lived gid from a cookie, the
 * session id, the session's user id and a stack of nested track ids) and puts them in front of
 * each log line. Entry points fill the map: initContext and initHttpLogContext for servlet
 * requests, initWebSocketLogContext for sockets, and initWebAsyncLogContext to adopt on another
 * thread a map saved by buildWebRequestLogContext. clearLogContext has to run when the work ends
 * so a pooled thread starts clean. The info, error and debug helpers write the ids, then a message
 * and/or a map whose password keys are masked.
 */
package com.garvebex.xu.framework.log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.springframework.web.context.request.WebRequest;

/**
 * 统一日志上下文
 * 
 *
 */
public class SysLoggerContext {

	// ============================================
	// 域
	// ============================================
	public static ThreadLocal<Map> context = new ThreadLocal<Map>();

	// ============================================
	// 方法
	// ============================================
	// 初始化上下文
	public static void initContext() {
		Map<String, Object> ctx = context.get();
		// An existing map is kept, so a second call on the same thread keeps the first sid.
		if (ctx == null) {
			ctx = new HashMap<String, Object>();
			ctx.put("xu-sid", UUID.randomUUID().toString());
			context.set(ctx);
		}
	}

	// 初始化http日志上下文
	public static void initHttpLogContext(ServletRequest req, ServletResponse res) {
		Map<String, Object> ctx = context.get();
		if (ctx == null) {
			ctx = new HashMap<String, Object>();
			ctx.put("xu-sid", UUID.randomUUID().toString());
			context.set(ctx);
		}
		/////////////////////////////////////////////////////////////////////////////////////////////////////////
		// 获取session和cookie中的用户信息
		/////////////////////////////////////////////////////////////////////////////////////////////////////////
		HttpServletRequest request = (HttpServletRequest) req;
		// 获取当前session
		if (request != null) {
			// getSession() creates a session when none exists, so every request passing through
			// here ends up with one.
			HttpSession httpSession = request.getSession();
			ctx.put("xu-ssn", httpSession.getId());
			// Null when the session has no user attribute; getWebUserID then prints "".
			ctx.put("xu-user", httpSession.getAttribute("sysuserid"));
			// 获取cookie里的信息
			Cookie[] cookies = request.getCookies();
			// getCookies returns null when the request has no cookies.
			if (cookies != null) {
				for (Cookie cookie : cookies) {
					if ("xu-gid".equals(cookie.getName())) {
						ctx.put("xu-gid", cookie.getValue());
						break;
					}
				}
			}
		}
		/////////////////////////////////////////////////////////////////////////////////////////////////////////
		// 添加gid
		/////////////////////////////////////////////////////////////////////////////////////////////////////////
		if (!ctx.containsKey("xu-gid")) {
			// A new gid is the current millisecond count followed directly by a random UUID, with
			// no separator, and is sent back as a cookie so later requests from this client reuse
			// it.
			String gid = System.currentTimeMillis() + UUID.randomUUID().toString();
			ctx.put("xu-gid", gid);
			HttpServletResponse response = (HttpServletResponse) res;
			if (response != null) {
				Cookie cookie = new Cookie("xu-gid", gid);
				// Integer.MAX_VALUE seconds makes the cookie effectively permanent; HttpOnly off
				// leaves it readable by page scripts.
				cookie.setMaxAge(Integer.MAX_VALUE);
				cookie.setHttpOnly(false);
				String contextPath = request.getContextPath();
				// A root deployment has an empty context path, so "/" is used to make the cookie
				// cover the whole site.
				contextPath = contextPath.length() == 0 ? "/" : contextPath;
				cookie.setPath(contextPath);
				response.addCookie(cookie);
			}
		}
	}

	// 构造web请求日志上下文
	public static void buildWebRequestLogContext(WebRequest request) {
		Map<String, Object> ctx = context.get();
		// Stores the map object itself in request scope so initWebAsyncLogContext on another
		// thread can adopt it.
		request.setAttribute("__$$webrequest_log_context$$__", ctx, WebRequest.SCOPE_REQUEST);
	}

	// 初始化异步日志上下文
	public static void initWebAsyncLogContext(WebRequest request) {
		Map<String, Object> ctx = (Map<String, Object>) request.getAttribute("__$$webrequest_log_context$$__", WebRequest.SCOPE_REQUEST);
		// Without a saved map a fresh one holding only a new sid is used, so the gid, session and
		// user fields print empty.
		if (ctx == null) {
			ctx = new HashMap<String, Object>();
			ctx.put("xu-sid", UUID.randomUUID().toString());
			context.set(ctx);
		} else {
			context.set(ctx);
		}
	}

	// 初始化websocket日志上下文
	public static void initWebSocketLogContext(HttpSession httpSession) {
		// A null session leaves the thread's map as it is, or absent.
		if (httpSession != null) {
			/////////////////////////////////////////////////////////////////////////////////////////////////////////
			// 获取session中的用户信息
			/////////////////////////////////////////////////////////////////////////////////////////////////////////
			Map<String, Object> ctx = context.get();
			if (ctx == null) {
				ctx = new HashMap<String, Object>();
				ctx.put("xu-sid", UUID.randomUUID().toString());
				context.set(ctx);
			}
			ctx.put("xu-ssn", httpSession.getId());
			ctx.put("xu-user", httpSession.getAttribute("sysuserid"));
		}
	}

	// 初始化跟踪日志上下文
	public static void initMyTrackContext() {
		// A map made here has no sid, so getSID returns null until initContext runs.
		Map<String, Object> ctx = context.get();
		if (ctx == null) {
			ctx = new HashMap<>();
			context.set(ctx);
		}
		// The first call sets depth 0 with xu-tid-0; each nested call adds one, e.g. three calls
		// leave depth 2 with ids under xu-tid-0, xu-tid-1 and xu-tid-2.
		int trackDepth = 0;
		if (ctx.containsKey("xu-track-depth")) {
			trackDepth = (Integer) ctx.get("xu-track-depth");
			trackDepth++;
		}
		ctx.put("xu-tid-" + trackDepth, UUID.randomUUID().toString());
		ctx.put("xu-track-depth", trackDepth);
	}

	// 清除跟踪日志上下文
	public static void clearMyTrackContext() {
		Map<String, Object> ctx = context.get();
		if (ctx != null) {
			// Pops the innermost level: at depth 0 it removes xu-tid-0 and the depth key, so
			// getTID returns "" again; with no depth key it also tries xu-tid-0.
			int trackDepth = (Integer) ctx.getOrDefault("xu-track-depth", 0);
			ctx.remove("xu-tid-" + trackDepth);
			// 深度往前
			trackDepth--;
			if (trackDepth < 0) {
				ctx.remove("xu-track-depth");
			} else {
				ctx.put("xu-track-depth", trackDepth);
			}
		}
	}

	// 清除上下文
	public static void clearLogContext() {
		// The map is removed, not emptied, so the next initContext creates a fresh sid.
		context.remove();
	}

	// 打印日志
	public static void info(Logger logger, String msg) {
		// Each helper builds the same prefix from the getters; missing gid, session, user and tid
		// print as empty, but a missing sid prints as null.
		logger.info("xu-sid={},xu-tid={},xu-gid={},xu-ssn={},xu-user={},{}", getSID(), getTID(), getGID(), getSessionID(), getWebUserID(), msg);
	}

	public static void info(Logger logger, Map<String, ?> map) {
		Map<String, ?> mymap = getMyMap(map);
		// A null map prints as an empty field.
		logger.info("xu-sid={},xu-tid={},xu-gid={},xu-ssn={},xu-user={},{}", getSID(), getTID(), getGID(), getSessionID(), getWebUserID(), mymap == null ? "" : mymap.toString());
	}

	public static void info(Logger logger, String msg, Map<String, ?> map) {
		Map<String, ?> mymap = getMyMap(map);
		logger.info("xu-sid={},xu-tid={},xu-gid={},xu-ssn={},xu-user={},{},{}", getSID(), getTID(), getGID(), getSessionID(), getWebUserID(), msg, mymap == null ? "" : mymap.toString());
	}

	public static void error(Logger logger, String msg) {
		logger.error("xu-sid={},xu-tid={},xu-gid={},xu-ssn={},xu-user={},{}", getSID(), getTID(), getGID(), getSessionID(), getWebUserID(), msg);
	}

	public static void error(Logger logger, Map<String, ?> map) {
		Map<String, ?> mymap = getMyMap(map);
		logger.error("xu-sid={},xu-tid={},xu-gid={},xu-ssn={},xu-user={},{}", getSID(), getTID(), getGID(), getSessionID(), getWebUserID(), mymap == null ? "" : mymap.toString());
	}

	public static void error(Logger logger, String msg, Map<String, ?> map) {
		Map<String, ?> mymap = getMyMap(map);
		logger.error("xu-sid={},xu-tid={},xu-gid={},xu-ssn={},xu-user={},{},{}", getSID(), getTID(), getGID(), getSessionID(), getWebUserID(), msg, mymap == null ? "" : mymap.toString());
	}

	public static void debug(Logger logger, String msg) {
		logger.debug("xu-sid={},xu-tid={},xu-gid={},xu-ssn={},xu-user={},{}", getSID(), getTID(), getGID(), getSessionID(), getWebUserID(), msg);
	}

	public static void debug(Logger logger, Map<String, ?> map) {
		Map<String, ?> mymap = getMyMap(map);
		logger.debug("xu-sid={},xu-tid={},xu-gid={},xu-ssn={},xu-user={},{}", getSID(), getTID(), getGID(), getSessionID(), getWebUserID(), mymap == null ? "" : mymap.toString());
	}

	public static void debug(Logger logger, String msg, Map<String, ?> map) {
		Map<String, ?> mymap = getMyMap(map);
		logger.debug("xu-sid={},xu-tid={},xu-gid={},xu-ssn={},xu-user={},{},{}", getSID(), getTID(), getGID(), getSessionID(), getWebUserID(), msg, mymap == null ? "" : mymap.toString());
	}

	// 获取上下文中的xu-sid
	public static String getSID() {
		return MapUtils.getString(context.get(), "xu-sid");
	}

	// 支持树型的tid
	public static String getTID() {
		Map<String, Object> ctx = context.get();
		if (ctx != null && ctx.containsKey("xu-track-depth")) {
			int trackDepth = (Integer) ctx.get("xu-track-depth");
			// Formats as depth, a colon and the id of that level, e.g. "1:" followed by the
			// level-1 UUID.
			return trackDepth + ":" + MapUtils.getString(ctx, "xu-tid-" + trackDepth, "");
		} else {
			return "";
		}
	}

	// 获取上下文中的gid
	public static String getGID() {
		return MapUtils.getString(context.get(), "xu-gid", "");
	}

	// 获取上下文中的session id
	public static String getSessionID() {
		return MapUtils.getString(context.get(), "xu-ssn", "");
	}

	// 获取上下文中的web用户
	public static String getWebUserID() {
		return MapUtils.getString(context.get(), "xu-user", "");
	}

	// 屏蔽需要屏蔽的数据
	private static Map<String, ?> getMyMap(Map<String, ?> map) {
		if (map != null) {
			// Copies every key that does not contain "password" in any letter case, then adds the
			// password keys (e.g. "Password" or "newPASSWORD") with "******", so the caller's map
			// is not modified.
			Map<String, Object> mymap = map.keySet().stream().filter(key -> !key.toLowerCase().contains("password")).collect(() -> new HashMap<String, Object>(), (imap, key) -> imap.put(key, map.get(key)),
					(map1, map2) -> map1.putAll(map2));
			map.keySet().stream().filter(key -> key.toLowerCase().contains("password")).forEach(key -> mymap.put(key, "******"));
			return mymap;
		} else {
			return null;
		}
	}

}
