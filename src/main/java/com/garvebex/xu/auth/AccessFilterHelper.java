/*
 * Collects every IAccessFilter bean from the root application context once, when the class is
 * first used, and lets a uid pass only if each filter accepts it.
 */
package com.garvebex.xu.auth;

import com.garvebex.xu.env.Environment;

import java.util.Iterator;
import java.util.Map;

import org.springframework.context.ApplicationContext;

public class AccessFilterHelper {
	private static Map<String, IAccessFilter> accessFilters = null;
	
	static {
		ApplicationContext appContext = Environment.getApplicationContext();
		while (appContext.getParent() != null) {
			appContext = appContext.getParent();
		}
		
		try {
			accessFilters = appContext.getBeansOfType( IAccessFilter.class);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static boolean check( String uid) {
		boolean result = true;
		if(accessFilters != null) {
			Iterator<IAccessFilter> iterator = accessFilters.values().iterator();
			IAccessFilter filter;
			while( iterator.hasNext()) {
				filter = iterator.next();
				// Stops at the first filter that returns false; with no filters, or if the lookup
				// threw and left the map null, check returns true.
				result = filter.check(uid);
				if( !result) {
					break;
				}
			}
		}
		return result;
	}
	
}
