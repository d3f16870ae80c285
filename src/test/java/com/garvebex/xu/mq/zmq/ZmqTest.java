/*
 * Exercises the ZeroMQ pusher, puller, subscriber and listener wrappers over loopback tcp, with
 * one shared ZContext. bind lets the system pick each port, and daemon threads run the proxy and
 * the repeating publisher so they never hold up JVM exit. The class-wide timeout runs each test in
 * a separate thread, so a receive that blocks forever fails after 30 seconds instead of hanging.
 */
package com.garvebex.xu.mq.zmq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvebex.xu.mq.ServiceResponse;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * Over tcp on loopback: the test binds the device between pushers and pullers, and the publisher.
 */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ZmqTest {
	static final ZContext context = new ZContext();

	/** Binds the socket to a port that the system chooses, and returns its address. */
	static String bind(ZMQ.Socket socket) {
		// The * asks for a port chosen by the system; getLastEndpoint then returns the real
		// address with that port.
		socket.bind("tcp://127.0.0.1:*");
		return socket.getLastEndpoint();
	}

	static void daemon(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}

	/** Publishes the frames again and again, as subscribers join late. */
	static String publish(String... frames) throws Exception {
		ZMQ.Socket publisher = context.createSocket(SocketType.PUB);
		String address = bind(publisher);
		daemon(() -> {
			// Resends every 50 ms until interrupted, because a PUB socket drops frames sent before
			// a subscriber has connected.
			while (!Thread.currentThread().isInterrupted()) {
				for (String frame : frames) {
					publisher.send(frame);
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		return address;
	}

	@Test
	void pushedTextReachesThePuller() throws Exception {
		ZMQ.Socket pull = context.createSocket(SocketType.PULL), push = context.createSocket(SocketType.PUSH);
		String front = bind(pull), back = bind(push);
		// The proxy forwards from the PULL socket the pushers connect to, to the PUSH socket the
		// puller connects to.
		daemon(() -> ZMQ.proxy(pull, push, null));

		// The puller is given the prefix "t1", and the assertion below shows "t1hello" arriving as
		// "hello", with the prefix stripped.
		ZmqPuller puller = new ZmqPuller(back, "t1", "UTF-8");
		ZmqPusher pusher = new ZmqPusher(front);
		pusher.send("t1hello");
		assertEquals("hello", puller.receive());
		pusher.close();

		// Four threads share one pusher and send 5 distinct texts each, 20 in all; the loop
		// collects until it has 20 distinct strings, then compares sets.
		ZmqThreadSharePusher shared = new ZmqThreadSharePusher(front);
		Set<String> sent = Collections.synchronizedSet(new HashSet<>());
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			int thread = t;
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 5; i++) {
					sent.add(thread + "-" + i);
					shared.send("t1" + thread + "-" + i);
				}
			});
			threads[t].start();
		}
		Set<String> received = new HashSet<>();
		while (received.size() < 20) {
			received.add(puller.receive());
		}
		assertEquals(sent, received);
	}

	@Test
	void subscriberGetsOnlyItsTopic() throws Exception {
		// Both topics are published, but the subscriber with prefix "news:" must get "rain" five
		// times in a row.
		ZmqSuber suber = new ZmqSuber(publish("sports:goal", "news:rain"), "news:", "UTF-8");
		for (int i = 0; i < 5; i++) {
			assertEquals("rain", suber.receive());
		}
	}

	@Test
	void listenerGetsPublishedJsonAsMap() throws Exception {
		BlockingQueue<Object> received = new LinkedBlockingQueue<>();
		// The constructor starts listening on its own; the frame "news{\"a\":1}" under topic
		// "news" reaches the handler as the map {a=1}.
		new ServiceMessageListener(publish("news{\"a\":1}"), "news") {
			@Override
			public ServiceResponse doHandleMessage(Object message) {
				received.add(message);
				return null;
			}
		};
		assertEquals(Collections.singletonMap("a", 1), received.poll(10, TimeUnit.SECONDS));
	}
}
