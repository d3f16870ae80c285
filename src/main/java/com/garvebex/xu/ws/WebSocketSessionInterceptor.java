/*
 * Serves both as a handshake interceptor and as a STOMP channel interceptor. At the handshake it
 * passes the WebSocket attribute map to SessionUtils. Later, when a CONNECT frame arrives, it sets
 * a UserPrincipal built from the user id that SessionUtils reads through the frame's header
 * accessor.
 */
package com.garvebex.xu.ws;

import java.util.Map;

import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.HandshakeInterceptor;

/**
 * Keeps the HTTP session of the handshake with the WebSocket, and names the user of a STOMP
 * connection after it, so that MessagePublisher.sendUserMessage reaches that user.
 */
public class WebSocketSessionInterceptor implements HandshakeInterceptor, ChannelInterceptor {

	@Override
	public boolean beforeHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler wsHandler,
			Map<String, Object> attributes) {
		// Spring keeps this attributes map as the WebSocket session's attributes, so whatever
		// SessionUtils stores here stays with the connection.
		SessionUtils.buildHttpSession(attributes);
		// Returning true lets the handshake go on; this method never refuses one.
		return true;
	}

	/**
	 * Nothing is needed once the handshake is done, so this stays empty.
	 */
	@Override
	public void afterHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler wsHandler,
			Exception exception) {
	}

	@Override
	public Message<?> preSend(Message<?> message, MessageChannel channel) {
		StompHeaderAccessor accessor = MessageHeaderAccessor.getAccessor(message, StompHeaderAccessor.class);
		// Only CONNECT frames get a user. Other commands pass through unchanged, and so do
		// messages without STOMP headers, where the accessor is null.
		if (accessor != null && StompCommand.CONNECT.equals(accessor.getCommand())) {
			accessor.setUser(new UserPrincipal(SessionUtils.getWebSocketUserId(accessor)));
		}
		// The message is returned so the channel sends it on; returning null would stop it.
		return message;
	}
}
