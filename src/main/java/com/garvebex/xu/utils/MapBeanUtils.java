/*
 * Builds a bean from a map by instantiating clazz with its no-arg constructor and setting each
 * entry as a same-named property.
 */
package com.garvebex.xu.utils;

import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.MutablePropertyValues;

public class MapBeanUtils {
	
	public static <T> T fromMap(Map<String, Object> map, Class<T> clazz){
		T result = BeanUtils.instantiate(clazz);
        // The true flag ignores keys with no matching property.
        new BeanWrapperImpl(result).setPropertyValues(new MutablePropertyValues(map), true);
        return result;
	}
	
}
