/*
 * Renders page, script and style requests by the suffix of the view name Spring derives from the
 * request. Once the servlet context is set, it registers that context with WebResourceLoader and
 * loads the common model and template configuration from /views. A ".dis" name hands the request
 * to a ViewDispatcher bean. ".v.html", ".html", ".u.js" and ".r.js" names pick a template and fill
 * an xu_-prefixed model after checking files under /views, and any other name renders that file
 * itself. A per-page ViewRealizer bean named "uid:type" may adjust the model, and the session flag
 * doRealize leaves behind steers getLastModified.
 */
package com.garvebex.xu.framework.controller;

import com.alibaba.fastjson.JSON;
import com.garvebex.xu.auth.AccessFilterHelper;
import com.garvebex.xu.env.Environment;
import com.garvebex.xu.framework.exception.OperationException;
import com.garvebex.xu.framework.js.ViewRepository;
import com.garvebex.xu.framework.log.SysLoggerContext;
import com.garvebex.xu.framework.plug.ViewDispatcher;
import com.garvebex.xu.framework.plug.ViewRealizer;
import com.garvebex.xu.framework.resource.WebResourceLoader;
import com.garvebex.xu.framework.tpl.TplRepository;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.RequestToViewNameTranslator;
import org.springframework.web.servlet.mvc.AbstractController;
import org.springframework.web.servlet.mvc.LastModified;

@Controller("viewController")
public class ViewController extends AbstractController implements LastModified {
	
	private final static Logger log = LoggerFactory.getLogger(ViewController.class);
	
	private final static String DEFAULT_VIEWS_ROOT = "/views";

	/**
	 * Stays 0 until the first getLastModified call in this process.
	 */
	private long lastModified = 0L;
	
	@Autowired
	private RequestToViewNameTranslator viewNameTranslator;
	@Autowired
	private ViewRepository viewRepository;
	@Autowired
	private TplRepository tplRepository;

	@Override
	protected void initServletContext(ServletContext servletContext) {
		super.initServletContext(servletContext);
		WebResourceLoader.registerServletContext(servletContext);

		viewRepository.loadCommonModel();
		
		tplRepository.loadTemplateConfig(DEFAULT_VIEWS_ROOT);
	}
	
	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String uname = viewNameTranslator.getViewName(request);

		response.setCharacterEncoding("UTF-8");
		
		// getParameter keeps only the first value of a repeated parameter.
		Map<String, String> parameters = new HashMap<String, String>();
		Enumeration<String> parameterNames = request.getParameterNames();
		while(parameterNames.hasMoreElements()) {
			String key = parameterNames.nextElement();
			parameters.put(key, request.getParameter(key));
		}

		SysLoggerContext.info(log, "uname="+uname, parameters);

		/* dispatch */
		if (uname.endsWith(".dis")) {
			// The name minus its last suffix is the bean id, e.g. "/x/report.dis" gives
			// "/x/report".
			String dispatchBeanId = uname.substring(0, uname.lastIndexOf('.'));
			SysLoggerContext.info(log, "dis="+dispatchBeanId);
			ApplicationContext appContext = Environment.getApplicationContext();
			if (appContext.containsBean(dispatchBeanId)) {
				ViewDispatcher dispatcher = (ViewDispatcher) appContext.getBean(dispatchBeanId);
				// The dispatcher must return a ModelAndView, since makeContext writes into it.
				ModelAndView mav = dispatcher.dispatch(request, response);
				makeContext(uname, mav, request);
				return mav;
			} else {
				// Without such a bean no view is rendered.
				return null;
			}
		}
		
		/* cache control */
		response.setHeader("Cache-Control", "cache");
		
		ModelAndView mav = new ModelAndView();
		mav.addObject("xu_uname", uname);
		mav.addObject("xu_scope", JSON.toJSONString(parameters));
		
		String umodule = ".";
		if (uname.indexOf('/', 1) != -1) {
			// The module is the first path segment: "/sales/order.html" gives "sales", while
			// "/index.html", having no second slash, gives ".".
			umodule = uname.substring(1, uname.indexOf('/', 1));
		}
		mav.addObject("xu_umodule", umodule);
		// Each preset or postset flag is set only when that file exists in the module folder, e.g.
		// /views/sales/__preset.js.
		if (isResourceExisting("/" + umodule + "/__preset.html")) {
			mav.addObject("xu_umodule_preset_html", true);
		}
		if (isResourceExisting("/" + umodule + "/__preset.js")) {
			mav.addObject("xu_umodule_preset_js", true);
		}
		if (isResourceExisting("/" + umodule + "/__postset.html")) {
			mav.addObject("xu_umodule_postset_html", true);
		}
		if (isResourceExisting("/" + umodule + "/__postset.js")) {
			mav.addObject("xu_umodule_postset_js", true);
		}
		// makeContext below sets these three keys again and in develop mode may replace them.
		mav.addObject("xu_context", request.getContextPath());
		mav.addObject("xu_data_context", request.getContextPath());
		mav.addObject("xu_source_context", request.getContextPath());

		makeContext(uname, mav, request);

		/* view.html */
		if (uname.endsWith(".v.html")) {
			// Example: "/a/b.main.v.html" gives uview "/a/b.main", viewId "main" and uid "/a/b".
			// viewId starts after the first dot of uname, which is also uview's first dot because
			// uview is a prefix of uname.
			String uview = uname.substring(0, uname.lastIndexOf(".v.html"));
			String viewId = uview.substring(uname.indexOf('.') + 1);
			String uid = uview.substring(0, uview.lastIndexOf('.'));

			// Existence is checked before access, so a missing page yields -404 whatever the
			// user's rights.
			if (!isResourceExisting(uid + ".html")) {
				throw new OperationException(-404, "Page Not Found.", null);
			}
			
			if (!AccessFilterHelper.check(uid)) {
				throw new OperationException(-403, "Access Forbidden.", null);
			}

			// Flag 1 asks for the view-page template and 0, below, for the plain page; an empty
			// answer falls back to "vhtml.u" or "html.u".
			String template = tplRepository.getHtmlTemplate(uid, 1);
			template = StringUtils.isEmpty(template) ? "vhtml.u" : template;
			mav.setViewName(template);
			// Replaces the requested name, so the template sees the page file "/a/b.html" rather
			// than "/a/b.main.v.html".
			mav.addObject("xu_uname", uid + ".html");
			mav.addObject("xu_uid", uid);
			mav.addObject("xu_view", viewId);
			if (isResourceExisting(uid + ".view.js")) {
				mav.addObject("xu_uid_view_js", true);
			}
			if (isResourceExisting(uid + ".js")) {
				mav.addObject("xu_uid_js", true);
			}
			if (isResourceExisting(uid + ".css")) {
				mav.addObject("xu_uid_css", true);
			}
			if (isResourceExisting(uid + ".sk")) {
				mav.addObject("xu_uid_sk", true);
			}

			doRealize(uname, uid, "html", request, response, mav);
		}
		/* .html */
		else if (uname.endsWith(".html")) {
			String uid = uname.substring(0, uname.lastIndexOf('.'));
			
			if (!isResourceExisting(uid + ".html")) {
				throw new OperationException(-404, "Page Not Found.", null);
			}
			
			if (!AccessFilterHelper.check(uid)) {
				throw new OperationException(-403, "Access Forbidden.", null);
			}
			String template = tplRepository.getHtmlTemplate(uid, 0);
			template = StringUtils.isEmpty(template) ? "html.u" : template;
			mav.setViewName(template);
			mav.addObject("xu_uid", uid);
			// Example: uid "/a/b" gives view id "_a_b".
			mav.addObject("xu_view", uid.replace('/', '_'));
			if (isResourceExisting(uid + ".view.js")) {
				mav.addObject("xu_uid_view_js", true);
			}
			if (isResourceExisting(uid + ".js")) {
				mav.addObject("xu_uid_js", true);
			}
			if (isResourceExisting(uid + ".css")) {
				mav.addObject("xu_uid_css", true);
			}
			if (isResourceExisting(uid + ".sk")) {
				mav.addObject("xu_uid_sk", true);
			}

			doRealize(uname, uid, "html", request, response, mav);
		}
		/* static file request .js .css */
		else {

			// The content type is set before the sub-branches; the ".r.js" branch sets it again.
			if (uname.endsWith(".js")) {
				response.setContentType("text/javascript");
			} else if (uname.endsWith(".css")) {
				response.setContentType("text/css");
			}
			/* .u.js */
			if (uname.endsWith(".u.js")) {
				String uview = uname.substring(0, uname.lastIndexOf(".u.js"));
				
				String viewId = "";
				String uid = "";
				// "/a/b.main.u.js" yields uid "/a/b", view "main" and template "vview.u";
				// "/a/b.u.js" yields uid "/a/b", view "_a_b" and template "view.u". Both need
				// /views/a/b.view.js.
				if (uview.indexOf('.') != -1) {
					viewId = uview.substring(uview.indexOf('.') + 1);
					uid = uview.substring(0, uview.lastIndexOf('.'));
					mav.setViewName("vview.u");
				} else {
					uid = uview;
					viewId = uid.replace('/', '_');
					mav.setViewName("view.u");
				}
				if (!isResourceExisting(uid + ".view.js")) {
					throw new OperationException(-404, "Page Not Found.", null);
				}
				mav.addObject("xu_uid", uid);
				mav.addObject("xu_view", viewId);
				Map<String, String> model = viewRepository.loadClientView(uid);
				// Entries from loadClientView replace any model keys of the same name set above.
				model.forEach((key, value) -> mav.addObject(key, value));

				doRealize(uname, uid, "view", request, response, mav);
			}
			/* .r.js */
			else if (uname.endsWith(".r.js")) {
				response.setContentType("text/javascript");
				String uview = uname.substring(0, uname.lastIndexOf(".r.js"));

				String viewId = "";
				String uid = "";
				if (uview.indexOf('.') != -1) {
					viewId = uview.substring(uview.indexOf('.') + 1);
					uid = uview.substring(0, uview.lastIndexOf('.'));
				} else {
					uid = uview;
					viewId = uid.replace('/', '_');
				}
				if (!isResourceExisting(uid + ".js")) {
					throw new OperationException(-404, "Page Not Found.", null);
				}
				mav.addObject("xu_uid", uid);
				mav.addObject("xu_view", viewId);
				mav.setViewName("rview.u");

				doRealize(uname, uid, "js", request, response, mav);
			}
			/* other kind of file */
			else {
				if (!isResourceExisting(uname)) {
					throw new OperationException(-404, "Page Not Found.", null);
				}
				mav.setViewName(uname);
				// The view name is the request name itself, and uid drops only the last suffix, so
				// "/lib/x.min.js" gives "/lib/x.min". Only .js and .css files consult a realizer.
				String uid = uname.substring(0, uname.lastIndexOf('.'));
				mav.addObject("xu_uid", uid);
				mav.addObject("xu_view", uid.replace('/', '_'));
				if (uname.endsWith(".js")) {
					doRealize(uname, uid, "js", request, response, mav);
				} else if (uname.endsWith(".css")) {
					doRealize(uname, uid, "css", request, response, mav);
				}
			}
		}
		return mav;
	}
	
	/**
	 * In production, once the first request has come, a session reuses the time stored at its own
	 * first request, which lets the dispatcher answer repeat requests with 304 Not Modified. The
	 * exception is a name for which a realizer ran in this session; that name gets the current
	 * time on every call.
	 */
	@Override
	public long getLastModified(HttpServletRequest request) {
		// each request gets its own value; the field only tells whether a first request came
		long lastModified;
		// Develop mode and the process's first request always get the current time without
		// touching the session.
		if (this.lastModified==0L || Environment.isDevelopMode()) {
			lastModified = this.lastModified = System.currentTimeMillis();
		}else {
			HttpSession session = request.getSession();
			Object sessionLastModified = session.getAttribute("__lastModified__");
			if (sessionLastModified == null) {
				lastModified = System.currentTimeMillis();
				request.getSession().setAttribute("__lastModified__", lastModified);
			} else {
				try {
					String uname = viewNameTranslator.getViewName(request);
					Object hasRealizer = session.getAttribute("__hasRealizer__" + uname);
					if (hasRealizer==null || !((Boolean) hasRealizer).booleanValue()) {
						lastModified = (Long) sessionLastModified;
					} else {
						lastModified = System.currentTimeMillis();
					}
				} catch (Exception e) {
					// Any failure, such as the translator throwing, falls back to the current
					// time.
					e.printStackTrace();
					lastModified = System.currentTimeMillis();
				}
			}
		}
		return lastModified;
	}

	/**
	 * Paths are relative to /views: "/a/b.html" checks /views/a/b.html. An IllegalStateException
	 * counts as missing too.
	 */
	public boolean isResourceExisting(String resourcePath) {
		try {
			URL url = getServletContext().getResource(DEFAULT_VIEWS_ROOT + resourcePath);
			return url != null;
		} catch (MalformedURLException | IllegalStateException e) {
			return false;
		}
	}

	private boolean doRealize(String uname, String uid, String type, HttpServletRequest request, HttpServletResponse response, ModelAndView mav) {
		boolean hasRealizer = false;
		ApplicationContext appContext = Environment.getApplicationContext();
		// Example: uid "/a/b" and type "html" give bean id "/a/b:html". The session flag is keyed
		// by the full request name and read by getLastModified.
		String beanId = uid + ":" + type;
		if (appContext.containsBean(beanId)) {
			hasRealizer = true;
			ViewRealizer realizer = (ViewRealizer) appContext.getBean(beanId);
			realizer.prepare(request, response, mav);
			HttpSession session = request.getSession();
			session.setAttribute("__hasRealizer__" + uname, true);
		}
		return hasRealizer;
	}

	/**
	 * Normally all three contexts are the request's context path. In develop mode with
	 * make_desktop=true, the context becomes "." and data_context comes from the request, null
	 * when absent. The source context then depends on the page kind.
	 */
	private void makeContext(String uname, ModelAndView mav, HttpServletRequest request) {
		mav.addObject("xu_context", request.getContextPath());
		mav.addObject("xu_data_context", request.getContextPath());
		mav.addObject("xu_source_context", request.getContextPath());
		if (Environment.isDevelopMode() && "true".equals(request.getParameter("make_desktop"))) {
			mav.addObject("xu_context", ".");
			mav.addObject("xu_data_context", request.getParameter("data_context"));
			// Tested before ".html" because a ".v.html" name also ends in ".html".
			if (uname.endsWith(".v.html")) {
				mav.addObject("xu_source_context", "!!xu_source_context!!");
			} else if (uname.endsWith(".html")) {
				// Keeps only the slashes, then turns each into "../": "/a/b.html" becomes "//",
				// then "../../".
				String sourceContext = uname.replaceAll("[^/]*", "");
				sourceContext = sourceContext.replace("/", "../");
				mav.addObject("xu_source_context", sourceContext);
			}
		}
	}
}
