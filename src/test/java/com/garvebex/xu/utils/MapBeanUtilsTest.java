/*
 * Checks that MapBeanUtils.fromMap fills a ServiceResponse from map entries, turning the string
 * "true" into the boolean retry property and ignoring a key with no matching property.
 */
package com.garvebex.xu.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvebex.xu.mq.ServiceResponse;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MapBeanUtilsTest {

	@Test
	void fillsTheBeanFromTheEntries() {
		Map<String, Object> map = new HashMap<>();
		map.put("message", "hi");
		map.put("retry", "true");
		map.put("unknown", 1);
		ServiceResponse response = MapBeanUtils.fromMap(map, ServiceResponse.class);
		assertEquals("hi", response.getMessage());
		assertTrue(response.isRetry());
	}
}
