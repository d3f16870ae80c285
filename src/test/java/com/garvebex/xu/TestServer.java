/*
 * Runs the web application once in an embedded Tomcat and gives the tests one shared client.
 * base() builds and starts the server on its first call and caches its URL, and get and post build
 * every request on that URL. All tests therefore share one server, one webapp copy and one cookie
 * jar.
 */
package com.garvebex.xu;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.springframework.util.FileSystemUtils;

/**
 * The web application in an embedded Tomcat 9 on a free loopback port, started once for all
 * tests, from a copy of src/main/webapp that tests may change.
 */
public class TestServer {
	/**
	 * Tests may write extra views here, as WebTest does with views/demo/context.view.js, without
	 * touching src/main/webapp.
	 */
	public static final Path WEBAPP = Paths.get("target/test-webapp");
	/**
	 * The CookieManager keeps cookies between requests, so every test that uses get or post acts
	 * in the same HTTP session.
	 */
	public static final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	private static String base;

	/**
	 * Synchronized so that concurrent first calls start only one Tomcat; every later call returns
	 * the cached URL.
	 */
	public static synchronized String base() throws Exception {
		if (base == null) {
			// Deleting first drops any files a previous run left in the copy.
			FileSystemUtils.deleteRecursively(WEBAPP);
			FileSystemUtils.copyRecursively(Paths.get("src/main/webapp"), WEBAPP);
			Tomcat tomcat = new Tomcat();
			tomcat.setBaseDir("target/tomcat");
			// Port 0 lets the operating system choose a free port; the real port is read back
			// after start.
			tomcat.setPort(0);
			tomcat.getConnector().setProperty("address", "127.0.0.1");
			Context context = tomcat.addWebapp("/xu", WEBAPP.toAbsolutePath().toString());
			((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
			tomcat.start();
			// No trailing slash: paths passed to get must begin with /, and post adds the /
			// itself.
			base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/xu";
		}
		return base;
	}

	public static HttpResponse<String> get(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(base() + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	public static JSONObject post(String service, String json) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(base() + "/" + service)).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)).build();
		// The body is parsed as a JSON object, so an answer that is not JSON fails here instead of
		// in the test.
		return JSON.parseObject(client.send(request, HttpResponse.BodyHandlers.ofString()).body());
	}
}
