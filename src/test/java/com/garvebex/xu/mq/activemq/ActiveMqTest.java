/*
 * Runs the ActiveMQ sender and listeners against an in-process, non-persistent broker started once
 * for all tests. start builds one connection factory and one JmsTemplate, which the sender and
 * every listener share. listen starts one listener per queue, puts each payload it receives on a
 * queue for the test to poll, and returns the handler's response. Tests cover parsing of text and
 * objects, delayed delivery, request and reply, and redelivery on retry. stop shuts down the
 * listeners before the broker.
 */
package com.garvebex.xu.mq.activemq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvebex.xu.mq.ServiceRequest;
import com.garvebex.xu.mq.ServiceResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jms.core.JmsTemplate;

/**
 * Against an ActiveMQ broker started in the test (vm transport, scheduler on).
 */
class ActiveMqTest {
	static BrokerService broker;
	static ActiveMQConnectionFactory factory;
	static ServiceMessageSender sender = new ServiceMessageSender();
	/**
	 * Collects every listener that listen starts, so stop can shut each one down.
	 */
	static List<ServiceMessageListener> listeners = new ArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		broker = new BrokerService();
		broker.setBrokerName("test");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// The delayed send in delayedMessageArrivesAfterItsDelay relies on the broker scheduler.
		broker.setSchedulerSupport(true);
		broker.start();
		// With create=false, the vm transport connects to the broker named "test" started above
		// instead of creating a new embedded broker.
		factory = new ActiveMQConnectionFactory("vm://test?create=false");
		factory.setTransportListener(new ServiceTransportListener());
		JmsTemplate template = new JmsTemplate(factory);
		template.setMessageConverter(new ServiceMessageConverter());
		// Bounds receiving calls on this template, such as waiting for a reply in
		// sendAndReceiveMessage, to 5000 ms.
		template.setReceiveTimeout(5000);
		sender.setJmsTemplate(template);
	}

	@AfterAll
	static void stop() throws Exception {
		// Listeners stop first, so none is still consuming when the broker goes down.
		listeners.forEach(ServiceMessageListener::shutdown);
		broker.stop();
	}

	/**
	 * Records each payload before calling the handler, so a test can count deliveries even when
	 * the handler's response causes redelivery; afterPropertiesSet must run before start.
	 */
	static BlockingQueue<Object> listen(String queue, int acknowledgeMode, Function<Object, ServiceResponse> handler) {
		BlockingQueue<Object> received = new LinkedBlockingQueue<>();
		ServiceMessageListener listener = new ServiceMessageListener() {
			@Override
			public ServiceResponse doHandleMessage(Object data) {
				received.add(data);
				return handler.apply(data);
			}
		};
		listener.setConnectionFactory(factory);
		listener.setDestinationName(queue);
		listener.setSessionAcknowledgeMode(acknowledgeMode);
		// Only classes under com.garvebex.xu.mq may be built from a class-name header; the TreeMap
		// message in textAndObjectsArriveParsed is expected never to reach the handler.
		listener.setTrustedPackages(Collections.singletonList("com.garvebex.xu.mq"));
		listener.afterPropertiesSet();
		listener.start();
		listeners.add(listener);
		return received;
	}

	static ServiceResponse response(boolean retry, String message) {
		ServiceResponse response = new ServiceResponse();
		response.setRetry(retry);
		response.setMessage(message);
		return response;
	}

	@Test
	void textAndObjectsArriveParsed() throws Exception {
		// Four sends but three polls: JSON with no class name arrives as a Map, the TreeMap one is
		// skipped, a named ServiceResponse class is built from the JSON, and a sent object arrives
		// as itself.
		BlockingQueue<Object> received = listen("parse", Session.AUTO_ACKNOWLEDGE, data -> response(false, null));
		sender.sendMessage("parse", "{\"message\":\"a\"}", null);
		sender.sendMessage("parse", "{\"message\":\"untrusted\"}", "java.util.TreeMap");
		sender.sendMessage("parse", "{\"message\":\"b\"}", ServiceResponse.class.getName());
		sender.sendMessage("parse", response(true, "c"));

		assertEquals(Collections.singletonMap("message", "a"), received.poll(5, TimeUnit.SECONDS));
		assertEquals("b", ((ServiceResponse) received.poll(5, TimeUnit.SECONDS)).getMessage());
		assertTrue(((ServiceResponse) received.poll(5, TimeUnit.SECONDS)).isRetry());
	}

	@Test
	void delayedMessageArrivesAfterItsDelay() throws Exception {
		BlockingQueue<Object> received = listen("delay", Session.AUTO_ACKNOWLEDGE, data -> response(false, null));
		// The message with delay argument 2 must not arrive within one second, but must arrive
		// within the next five.
		sender.sendMessage("delay", "{\"n\":1}", null, 2);
		assertNull(received.poll(1, TimeUnit.SECONDS));
		assertEquals(Collections.singletonMap("n", 1), received.poll(5, TimeUnit.SECONDS));
	}

	@Test
	void requestGetsTheListenersResponse() throws Exception {
		BlockingQueue<Object> received = listen("reply", Session.AUTO_ACKNOWLEDGE, data -> response(false, "got " + data));
		ServiceRequest request = new ServiceRequest();
		request.setDest("reply");
		request.setText("{\"n\":2}");
		// The JSON text reaches the listener parsed into a Map, so the reply reads "got {n=2}".
		assertEquals("got {n=2}", sender.sendAndReceiveMessage(request).getMessage());

		// Drops the first request, so the next poll sees only the object sent by the second call.
		received.clear();
		sender.sendAndReceiveMessage("reply", response(false, "d"));
		assertEquals("d", ((ServiceResponse) received.poll(5, TimeUnit.SECONDS)).getMessage());
	}

	@Test
	void retryDeliversTheMessageAgain() throws Exception {
		AtomicInteger deliveries = new AtomicInteger();
		// The first delivery answers retry=true and later ones answer false; with
		// CLIENT_ACKNOWLEDGE, the test expects exactly two deliveries and then none for 2 seconds.
		BlockingQueue<Object> received = listen("retry", Session.CLIENT_ACKNOWLEDGE, data -> response(deliveries.getAndIncrement() == 0, "later"));
		sender.sendMessage("retry", "{\"n\":3}", null);
		assertEquals(Collections.singletonMap("n", 3), received.poll(5, TimeUnit.SECONDS));
		assertEquals(Collections.singletonMap("n", 3), received.poll(5, TimeUnit.SECONDS));
		assertNull(received.poll(2, TimeUnit.SECONDS));

		// A handler that returns null gets the message once, with no redelivery.
		BlockingQueue<Object> unanswered = listen("noanswer", Session.CLIENT_ACKNOWLEDGE, data -> null);
		sender.sendMessage("noanswer", "{\"n\":4}", null);
		assertEquals(Collections.singletonMap("n", 4), unanswered.poll(5, TimeUnit.SECONDS));
		assertNull(unanswered.poll(2, TimeUnit.SECONDS));
	}
}
