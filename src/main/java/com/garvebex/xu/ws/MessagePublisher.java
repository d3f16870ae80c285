/*
 * Sends payloads through Spring's STOMP messaging template, either to a shared destination or to
 * one user's destination.
 */
package com.garvebex.xu.ws;

import com.alibaba.fastjson.JSON;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;

public class MessagePublisher {

	/**
	 * Injected only when Spring manages the instance; otherwise the template stays null.
	 */
	@Autowired
	private SimpMessagingTemplate simpMessagingTemplate;
	
	public void sendTopicMessage(String destination, Object object) {
		String payload = null;
		// Strings are sent unchanged; any other object, null included, goes through fastjson.
		if (object instanceof String) {
			payload = (String)object;
		}else {
			payload = JSON.toJSONString(object);
		}
		simpMessagingTemplate.convertAndSend(destination, payload);
	}
	
	public void sendUserMessage(String user, String destination, Object object) {
		String payload = null;
		if (object instanceof String) {
			payload = (String)object;
		}else {
			payload = JSON.toJSONString(object);
		}
		// convertAndSendToUser prefixes destination with the user destination prefix and the user
		// name.
		simpMessagingTemplate.convertAndSendToUser(user, destination, payload);
	}
	
}
