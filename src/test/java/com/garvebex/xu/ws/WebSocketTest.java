/*
 * Tests messaging over STOMP on WebSocket against the running test server. Each Client first loads
 * a page over HTTP to get a session cookie, then opens a STOMP connection carrying that cookie, so
 * the server ties the socket to that HTTP session. EchoController gets the MessagePublisher
 * through its autowired setter and stores it in a static field. The tests use it to send topic and
 * per-user messages, and check that message handling sees the session id in the log context.
 */
package com.garvebex.xu.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.garvebex.xu.TestServer;
import com.garvebex.xu.framework.log.SysLoggerContext;

import java.lang.reflect.Type;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.converter.StringMessageConverter;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.SendTo;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.stereotype.Controller;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

class WebSocketTest {

	/**
	 * Set by EchoController's setter; stays null until the server has created that controller.
	 */
	static MessagePublisher publisher;

	@Controller
	public static class EchoController {
		@Autowired
		void setPublisher(MessagePublisher messagePublisher) {
			publisher = messagePublisher;
		}

		@MessageMapping("/echo")
		@SendTo("/topic/echo")
		public String echo(SimpMessageHeaderAccessor accessor, String text) {
			// The test expects this to be the client's HTTP session id, which shows that the log
			// context is filled during STOMP message handling.
			return text + " " + SysLoggerContext.getSessionID();
		}
	}

	/** A STOMP connection of its own HTTP session, whose id names its user. */
	static class Client {
		String sessionId;
		StompSession stomp;

		Client() throws Exception {
			CookieManager cookies = new CookieManager();
			// This request exists only to make the server set JSESSIONID in the cookie manager;
			// the body is ignored.
			HttpClient.newBuilder().cookieHandler(cookies).build().send(HttpRequest.newBuilder(URI.create(TestServer.base() + "/app/demo/user.html")).build(),
					HttpResponse.BodyHandlers.ofString());
			// get() throws if the server set no JSESSIONID cookie.
			sessionId = cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals("JSESSIONID")).findFirst().get().getValue();
			WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient());
			// Payloads travel as plain strings, so a published map is seen here as its JSON text.
			client.setMessageConverter(new StringMessageConverter());
			WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
			headers.add("Cookie", "JSESSIONID=" + sessionId);
			stomp = client.connect(TestServer.base().replace("http", "ws") + "/ws", headers, new StompSessionHandlerAdapter() {
			}).get(5, TimeUnit.SECONDS);
		}

		BlockingQueue<String> subscribe(String destination) throws Exception {
			BlockingQueue<String> received = new LinkedBlockingQueue<>();
			stomp.subscribe(destination, new StompFrameHandler() {
				public Type getPayloadType(StompHeaders headers) {
					return String.class;
				}

				public void handleFrame(StompHeaders headers, Object payload) {
					received.add((String) payload);
				}
			});
			// Subscribing sends no confirmation, so the 300 ms pause gives the server time to
			// register the subscription before anything is published.
			Thread.sleep(300);
			return received;
		}
	}

	@Test
	void publisherReachesTopicsAndUsers() throws Exception {
		Client a = new Client(), b = new Client();
		// Client a subscribes to the topic and to its own notice queue; client b subscribes only
		// to its notice queue.
		BlockingQueue<String> news = a.subscribe("/topic/news"), noticesOfA = a.subscribe("/user/queue/notice"),
				noticesOfB = b.subscribe("/user/queue/notice");

		publisher.sendTopicMessage("/topic/news", "hello");
		// The map is serialized to JSON before sending, so it arrives as {"a":1}.
		publisher.sendTopicMessage("/topic/news", Collections.singletonMap("a", 1));
		assertEquals("hello", news.poll(5, TimeUnit.SECONDS));
		assertEquals("{\"a\":1}", news.poll(5, TimeUnit.SECONDS));

		// Addressed by a's session id, so only a's queue must receive it, and b must see nothing
		// within 500 ms.
		publisher.sendUserMessage(a.sessionId, "/queue/notice", "for a");
		assertEquals("for a", noticesOfA.poll(5, TimeUnit.SECONDS));
		assertNull(noticesOfB.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	void messageMappingRunsWithTheLogContext() throws Exception {
		Client a = new Client();
		BlockingQueue<String> echoes = a.subscribe("/topic/echo");
		// The /app prefix routes this to the @MessageMapping("/echo") method, whose reply goes to
		// /topic/echo.
		a.stomp.send("/app/echo", "hi");
		assertEquals("hi " + a.sessionId, echoes.poll(5, TimeUnit.SECONDS));
	}
}
