/*
 * Checks the CheckSession, AndThen and Track annotations on beans of the Spring test context.
 * AnnotatedService carries the annotations, and FollowUps records the follow-up calls in a static
 * list. Each test calls through the injected bean and then asserts on thrown OperationExceptions,
 * return values, the recorded calls or captured log lines. Session state is set as attributes of
 * the context's MockHttpSession.
 */
package com.garvebex.xu.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvebex.xu.framework.exception.OperationException;
import com.garvebex.xu.framework.log.SysLoggerContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.stereotype.Component;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

@SpringJUnitWebConfig(locations = "classpath:xu-context.xml")
class AnnotationsTest {

	/**
	 * Registered as a bean, so the tests call it through the context, where the annotations take
	 * effect.
	 */
	@Component("annotatedService")
	public static class AnnotatedService {
		@Autowired
		FollowUps followUps;

		/**
		 * With no user in the session, the call throws an OperationException carrying -7 and this
		 * message instead of returning 1.
		 */
		@CheckSession(errorCode = -7, errorMessage = "login first")
		public int guarded(Map<String, Object> in) {
			return 1;
		}

		/**
		 * Because it does not throw, the method still runs and asks CheckSessionUtils whether the
		 * check marked the input map as valid.
		 */
		@CheckSession(throwWhenFailed = false)
		public boolean marked(Map<String, Object> in) {
			return CheckSessionUtils.isValidSession(in);
		}

		/**
		 * Compares the session's role attribute with admin. On a mismatch the test expects code
		 * -100, since no errorCode is given here.
		 */
		@CheckSession(value = "role", expectedValue = "admin")
		public int admin(Map<String, Object> in) {
			return 1;
		}

		@AndThen("followUps.none")
		public Object nothing() {
			return null;
		}

		/**
		 * The follow-up gets the returned value, here through a CharSequence parameter, so input x
		 * records x!.
		 */
		@AndThen("followUps.result")
		public String result(String text) {
			return text + "!";
		}

		/**
		 * withParameters passes the call's arguments after the result, so sum(2, 3) records 5=2+3.
		 */
		@AndThen(value = "followUps.withArgs", withParameters = true)
		public Integer sum(Integer a, Integer b) {
			return a + b;
		}

		/**
		 * Both follow-ups run in the order listed; first takes the result as an int and second as
		 * an Integer.
		 */
		@AndThen("followUps.first")
		@AndThen("followUps.second")
		public Integer both() {
			return 0;
		}

		/**
		 * Both outer and the inner method it calls are tracked, so one call logs two nested
		 * begin/end pairs.
		 */
		@Track
		public String outer() {
			return followUps.inner();
		}
	}

	@Component("followUps")
	public static class FollowUps {
		/**
		 * Static and shared by every test; andThenRunsFollowUps clears it before use.
		 */
		static final List<String> calls = new ArrayList<>();

		public void none() {
			calls.add("none");
		}

		public void result(CharSequence result) {
			calls.add(result.toString());
		}

		public void withArgs(Integer result, Integer a, Integer b) {
			calls.add(result + "=" + a + "+" + b);
		}

		public void first(int result) {
			calls.add("first");
		}

		public void second(Integer result) {
			calls.add("second");
		}

		@Track
		public String inner() {
			return SysLoggerContext.getTID();
		}
	}

	@Autowired
	AnnotatedService service;
	@Autowired
	MockHttpSession session;

	@Test
	void checkSessionRefusesWithoutUser() {
		OperationException e = assertThrows(OperationException.class, () -> service.guarded(new HashMap<>()));
		assertEquals(-7, e.getCode());
		assertEquals("login first", e.getMessage());

		// Once userID is set, the same call passes and returns 1.
		session.setAttribute("userID", "u1");
		assertEquals(1, service.guarded(new HashMap<>()));
	}

	@Test
	void checkSessionMarksInputWhenNotThrowing() {
		assertFalse(service.marked(new HashMap<>()));
		// The sysuserid attribute is what turns the marked check true here.
		session.setAttribute("sysuserid", "u1");
		assertTrue(service.marked(new HashMap<>()));
	}

	@Test
	void checkSessionComparesExpectedValue() {
		session.setAttribute("role", "guest");
		assertEquals(-100, assertThrows(OperationException.class, () -> service.admin(new HashMap<>())).getCode());
		session.setAttribute("role", "admin");
		assertEquals(1, service.admin(new HashMap<>()));
	}

	@Test
	void andThenRunsFollowUps() {
		FollowUps.calls.clear();
		service.nothing();
		service.result("x");
		service.sum(2, 3);
		// The expected list has no entry for this call, so nothing is recorded when sum returns
		// -3.
		service.sum(-5, 2);
		service.both();
		assertEquals(Arrays.asList("none", "x!", "5=2+3", "first", "second"), FollowUps.calls);
	}

	@Test
	void trackLogsEachDepthWithItsTid() {
		Logger logger = (Logger) LoggerFactory.getLogger(TrackInterceptor.class);
		logger.setLevel(Level.INFO);
		ListAppender<ILoggingEvent> appender = new ListAppender<>();
		appender.start();
		logger.addAppender(appender);
		// Clears any TID left over, so the outer call starts at depth 0.
		SysLoggerContext.clearLogContext();

		String innerTid = service.outer();
		List<String> lines = appender.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
		logger.detachAppender(appender);

		// Extracts the text between xu-tid= and the next comma in the first log line.
		String outerTid = lines.get(0).replaceAll(".*xu-tid=([^,]*),.*", "$1");
		// The prefix is the nesting depth: 0 for outer, and 1 for inner, whose TID inner returns.
		assertTrue(outerTid.startsWith("0:") && innerTid.startsWith("1:"), outerTid + " " + innerTid);
		assertTrue(lines.get(0).endsWith("[##tracking-begin##]" + AnnotatedService.class.getName() + ".outer"));
		assertTrue(lines.get(1).contains("xu-tid=" + innerTid + ",") && lines.get(1).endsWith(".inner"));
		// The lines come in call order: outer begin, inner begin, inner end, outer end. Each is
		// tagged with the TID of its depth.
		assertTrue(lines.get(2).contains("xu-tid=" + innerTid + ",") && lines.get(2).endsWith("[##tracking-end##]"));
		assertTrue(lines.get(3).contains("xu-tid=" + outerTid + ",") && lines.get(3).endsWith("[##tracking-end##]"));
		// Once outer returns, the TID is empty again, so tracking leaves no TID on the thread.
		assertEquals("", SysLoggerContext.getTID());
	}
}
