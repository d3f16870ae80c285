package com.garvebex.xu.utils;

import java.util.Map;

import org.springframework.beans.BeanUtils;

public class MapBeanUtils {
	
	/**
	 * clazz needs a no-argument constructor for BeanUtils.instantiate.
	 */
	public static <T> T fromMap(Map<String, Object> map, Class<T> clazz){
		T result = BeanUtils.instantiate(clazz);
        BeanUtils.copyProperties(map, result);
        return result;
	}
	
}
