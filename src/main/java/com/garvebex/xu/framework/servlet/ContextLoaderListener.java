/*
 * Spring context loader listener that, at class load, sorts the jar resource sets of the context
 * class loader by base URL, so jar resources are found in an order set by their URLs. After the
 * Spring root context starts, it calls Environment.onLoaded with the servlet context.
 */
package com.garvebex.xu.framework.servlet;

import com.garvebex.xu.env.Environment;

import java.lang.reflect.InvocationTargetException;
import java.util.Comparator;
import java.util.List;

import javax.servlet.ServletContextEvent;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.commons.lang3.reflect.MethodUtils;

public class ContextLoaderListener extends org.springframework.web.context.ContextLoaderListener {
	static {
		// 保证项目的加载顺序
		try {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			// Private fields are read by name; a loader without them throws, and the catch below
			// prints the error and skips the sort.
			Object resources = FieldUtils.readField(loader, "resources", true);
			List<List<? extends Object>> allResources = (List<List<? extends Object>>) FieldUtils.readField(resources, "allResources", true);
			
			for (List<? extends Object> sublist : allResources) {
				if (sublist.size() > 0) {
					if ("org.apache.catalina.webresources.JarResourceSet".equals(sublist.get(0).getClass().getName())) {
						sublist.sort(new Comparator<Object>() {
							@Override
							public int compare(Object o1, Object o2) {
								try {
									// Compares getBaseUrl as strings, so .../a.jar sorts before
									// .../b.jar; a failed call counts the pair as equal.
									return MethodUtils.invokeExactMethod(o1, "getBaseUrl").toString().compareTo(MethodUtils.invokeExactMethod(o2, "getBaseUrl").toString());
								} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
									return 0;
								}
							}
						});
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void contextInitialized(ServletContextEvent event) {
		super.contextInitialized(event);
		
		Environment.onLoaded(event.getServletContext());
	}
}
