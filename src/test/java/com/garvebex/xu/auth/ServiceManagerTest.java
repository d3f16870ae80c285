/*
 * Checks ServiceManager's static loading of services.cfg. One test binds a mock request to the
 * thread, registers the users function for its session, and checks which services hasMyService
 * grants. The other turns on development mode with a web root, checks that scanned services become
 * available, and reads the services.cfg.dev file written beside the config.
 */
package com.garvebex.xu.auth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class ServiceManagerTest {

	@Test
	void grantsTheSessionsFunctionsAndPublicServices() {
		HttpServletRequest request = new MockHttpServletRequest();
		// ServiceManager's calls take no request, so the mock request is bound to the thread here
		// and reset at the end.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		Properties properties = new Properties();
		properties.setProperty("config.file", "services.cfg");
		ServiceManager.load(properties);

		ServiceManager.registerMyServices(request.getSession(), "users");
		assertTrue(ServiceManager.hasMyService("user-list") && ServiceManager.hasMyService("user-edit"));
		// home is granted although it is not a users service, as a public service.
		assertTrue(ServiceManager.hasMyService("home"));
		// audit-log lies outside the users function, so it stays refused.
		assertFalse(ServiceManager.hasMyService("audit-log"));
		assertFalse(ServiceManager.hasMyService("unknown"));
		RequestContextHolder.resetRequestAttributes();
	}

	@Test
	void developmentModeScansJsps() throws Exception {
		Properties properties = new Properties();
		properties.setProperty("config.file", "services.cfg");
		properties.setProperty("config.webpath", Paths.get("src/test/resources/webroot").toAbsolutePath().toString());
		// Mode 1 turns on scanning of config.webpath. The finally block restores mode 0 even if
		// loading fails.
		ServiceManager.setMode(1);
		try {
			ServiceManager.load(properties);
			assertTrue(ServiceManager.hasMyService("daily-report") && ServiceManager.hasMyService("audit-log"));
		} finally {
			ServiceManager.setMode(0);
		}
		// The dev file is looked up beside the services.cfg found on the class path.
		String dev = new String(Files.readAllBytes(Paths.get(getClass().getResource("/services.cfg").toURI()).resolveSibling("services.cfg.dev")));
		// Each scanned service is expected as one line of f, its name, * and its path, ended by
		// CRLF.
		assertTrue(dev.contains("f daily-report * /services/f/report/daily\r\n"), dev);
	}
}
