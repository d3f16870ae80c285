/*
 * Drives the running web application end to end through TestServer's shared client and session. It
 * covers page and script requests under /app, the load-data, load-cluster, handle-data and
 * load-session services as JSON posts, and access filtering, parameter escaping, dispatch and view
 * reloading. Tests that flip TestPlugins.refuse or Environment.MODE restore them in finally
 * blocks, while files written into the webapp copy stay there.
 */
package com.garvebex.xu.framework;

import static com.garvebex.xu.TestServer.get;
import static com.garvebex.xu.TestServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.garvebex.xu.TestPlugins;
import com.garvebex.xu.TestServer;
import com.garvebex.xu.env.Environment;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class WebTest {
	/**
	 * Template for one load-data request. %d fills $id$, which the answer echoes, and %s appends
	 * extra members beginning with a comma, such as paging fields or a name filter.
	 */
	static final String DATASET = "{\"$id$\":%d,\"$view$\":\"/demo/user\",\"$dataset$\":\"users\"%s}";
	/**
	 * Template for the save action on the user dataset. %s fills the name, and $activeFields$
	 * lists the two fields sent.
	 */
	static final String SAVE = "{\"$id$\":1,\"$view$\":\"/demo/user\",\"$action$\":\"save\",\"$datasets$\":{\"user\":{\"$view$\":\"/demo/user\","
			+ "\"$id$\":\"users\",\"$activeFields$\":[\"name\",\"email\"],\"$data$\":{\"name\":\"%s\",\"email\":\"w@x\"}}}}";

	@Test
	void pageRendersTheViewWithItsLinks() throws Exception {
		// The .html path renders the view and links its .u.js model and .r.js script.
		HttpResponse<String> page = get("/app/demo/user.html");
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("<h1>Users</h1>") && page.body().contains("<script src=\"user.u.js\">")
				&& page.body().contains("<script src=\"user.r.js\">"), page.body());
		// The header comes from TestPlugins.Realizer, which copies xu_uid from the model; here it
		// holds the view path.
		assertEquals("/demo/user", page.headers().firstValue("X-Realized").orElse(null));

		// A .v.html variant renders the same page but links the scripts of the user.list variant.
		String variant = get("/app/demo/user.list.v.html").body();
		assertTrue(variant.contains("<h1>Users</h1>") && variant.contains("user.list.u.js") && variant.contains("user.list.r.js"), variant);
	}

	@Test
	void scriptsHandOverTheViewAndItsJs() throws Exception {
		String model = get("/app/demo/user.u.js").body();
		// The model is keyed by the view path with slashes turned into underscores. The test
		// expects no statement text in it, so server settings stay out.
		assertTrue(model.contains("xu.views[\"_demo_user\"] = {\"title\":\"Users\""), model);
		assertFalse(model.contains("statement"));
		// The variant's model is keyed by the variant name, list, instead.
		assertTrue(get("/app/demo/user.list.u.js").body().contains("xu.views[\"list\"] = {"));

		String script = get("/app/demo/user.r.js").body();
		assertTrue(script.trim().startsWith("(function (view) {") && script.contains("function load()"), script);
		// A plain .js path returns the page's own script file as written.
		assertTrue(get("/app/demo/user.js").body().startsWith("// The demo/user page"));
	}

	@Test
	void missingViewIsRefused() throws Exception {
		HttpResponse<String> page = get("/app/demo/none.html");
		// An unknown view gives status 500 with the OperationException text in the body.
		assertEquals(500, page.statusCode());
		assertTrue(page.body().contains("OperationException: Page Not Found."), page.body());
	}

	@Test
	void viewsAndModelsAreNeverServedDirectly() throws Exception {
		// The percent-encoded paths must be refused just like the plain ones.
		for (String path : new String[] { "/views/demo/user.view.js", "/models/datatype.js", "/app/views/demo/user.html",
				"/%76iews/demo/user.view.js", "/%6Dodels/datatype.js" }) {
			HttpResponse<String> response = get(path);
			assertNotEquals(200, response.statusCode());
			// The body must not leak view or model contents, which is checked by strings those
			// files contain.
			assertFalse(response.body().contains("user.list") || response.body().contains("datatypes =") || response.body().contains("user-form"));
		}
	}

	@Test
	void accessFilterRefusesPagesAndData() throws Exception {
		// While this is set, the filter refuses every request; finally turns it off again for the
		// other tests.
		TestPlugins.refuse = true;
		try {
			assertTrue(get("/app/demo/user.html").body().contains("Access Forbidden."));
			// The data services report the refusal as -403 in $code$ of the JSON answer.
			assertEquals(-403, post("load-data", String.format(DATASET, 1, "")).getIntValue("$code$"));
			assertEquals(-403, post("handle-data", String.format(SAVE, "x")).getIntValue("$code$"));
		} finally {
			TestPlugins.refuse = false;
		}
	}

	@Test
	void dispatchHandsTheRequestToTheBean() throws Exception {
		// The .dis suffix hands the request to the bean named /hello, with or without the /app
		// prefix, and its ModelAndView renders the user page.
		assertTrue(get("/app/hello.dis").body().contains("<h1>Users</h1>"));
		assertTrue(get("/hello.dis").body().contains("<h1>Users</h1>"));
	}

	@Test
	void loadDataReturnsAPage() throws Exception {
		// $pageNo$ 1 with size 2 is the first page, so alice comes first and $total$ counts at
		// least three users.
		JSONObject result = post("load-data", String.format(DATASET, 5, ",\"$paging$\":true,\"$pageNo$\":1,\"$pageSize$\":2"));
		assertEquals(5, result.getIntValue("$id$"));
		assertEquals(2, result.getJSONArray("$data$").size());
		assertTrue(result.getIntValue("$total$") >= 3);
		assertEquals("alice", result.getJSONArray("$data$").getJSONObject(0).getString("name"));
	}

	@Test
	void loadClusterAnswersEachRequest() throws Exception {
		// $cluster$ holds two load-data requests. The answer lists their results in the same
		// order, each with its own $id$.
		JSONObject result = post("load-cluster", "{\"$cluster$\":[" + String.format(DATASET, 1, "") + ","
				+ String.format(DATASET, 2, ",\"name\":\"bob\"") + "]}");
		assertEquals(2, result.getJSONArray("$data$").size());
		JSONObject second = result.getJSONArray("$data$").getJSONObject(1);
		assertEquals(2, second.getIntValue("$id$"));
		assertEquals("bob", second.getJSONArray("$data$").getJSONObject(0).getString("name"));
	}

	@Test
	void handleDataValidatesThenRunsTheAction() throws Exception {
		// A fresh name saves with code 1 and returns a newId above 3.
		JSONObject saved = post("handle-data", String.format(SAVE, "web" + System.nanoTime()));
		assertEquals(1, saved.getIntValue("$code$"));
		assertTrue(saved.getJSONObject("$data$").getIntValue("newId") > 3);

		// An empty name fails validation with -1111, and the messages are grouped by dataset id
		// with the row index.
		JSONObject invalid = post("handle-data", String.format(SAVE, ""));
		assertEquals(-1111, invalid.getIntValue("$code$"));
		assertEquals("[\"users[0].name is required\"]", invalid.getJSONObject("$data$").getString("users"));

		// bob exists, so the save's check fails with -1, and its message comes back as
		// $errorMessage$.
		JSONObject taken = post("handle-data", String.format(SAVE, "bob"));
		assertEquals(-1, taken.getIntValue("$code$"));
		assertEquals("The name bob is already taken", taken.getJSONObject("$data$").getString("$errorMessage$"));

		// Changing only the dataset's $view$ to /demo/none still yields -1111 for the empty name.
		JSONObject otherView = post("handle-data", String.format(SAVE, "").replace("\"$view$\":\"/demo/user\",\"$id$\"", "\"$view$\":\"/demo/none\",\"$id$\""));
		assertEquals(-1111, otherView.getIntValue("$code$"));

		// A request naming a $statement$ without an $action$ is expected to get -404.
		JSONObject noAction = post("handle-data", "{\"$id$\":1,\"$view$\":\"/demo/user\",\"$statement$\":\"user.remove\",\"id\":-1}");
		assertEquals(-404, noAction.getIntValue("$code$"));

		// The check action requires a login. Without one it answers -100 with the framework's
		// not-logged-in message.
		JSONObject check = post("handle-data", "{\"$id$\":1,\"$view$\":\"/demo/user\",\"$action$\":\"check\"}");
		assertEquals(-100, check.getIntValue("$code$"));
		assertEquals("您尚未登录或登录已超时!", check.getJSONObject("$data$").getString("$errorMessage$"));
	}

	@Test
	void contextBuilderFillsSqlContext() throws Exception {
		// base() runs first so the webapp copy exists before the view file is written into it.
		TestServer.base();
		// The new view's show action runs test.context. The tenant that TestPlugins.ContextBuilder
		// puts in the context comes back in $data$.
		Files.write(TestServer.WEBAPP.resolve("views/demo/context.view.js"), "({ server: { components: { show: { statement: \"test.context\" } } } })".getBytes());
		JSONObject result = post("handle-data", "{\"$id$\":1,\"$view$\":\"/demo/context\",\"$action$\":\"show\"}");
		assertEquals("t1", result.getJSONObject("$data$").getString("tenant"));
	}

	@Test
	void loadSessionKeepsTheLogContextOnItsThread() throws Exception {
		// A new client carries no cookies, so the server starts a new session and sends an xu-gid
		// cookie.
		HttpClient fresh = HttpClient.newHttpClient();
		HttpResponse<String> response = fresh.send(HttpRequest.newBuilder(URI.create(TestServer.base() + "/load-session"))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{}")).build(),
				HttpResponse.BodyHandlers.ofString());
		String gid = response.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith("xu-gid=")).findFirst()
				.orElseThrow().replaceAll("xu-gid=([^;]*);.*", "$1");
		JSONObject result = JSONObject.parseObject(response.body());
		assertEquals(7, result.getIntValue("$code$"));
		assertEquals("guest", result.getJSONObject("$data$").getString("user"));
		// The session map's gid equals the cookie, so the log context built for this request was
		// still on the thread when the session builder ran.
		assertEquals(gid, result.getJSONObject("$session$").getString("gid"));
	}

	@Test
	void parametersReachThePageEscaped() throws Exception {
		// The q parameter is sent URL-encoded, and the page must show it HTML-escaped in its
		// parameter JSON.
		String page = get("/app/demo/user.html?q=%3Cscript%3Ealert(1)%3C/script%3E").body();
		assertTrue(page.contains("\"q\":\"&lt;script&gt;alert(1)&lt;/script&gt;\""), page);
	}

	@Test
	void developmentModeReloadsViews() throws Exception {
		Path view = TestServer.WEBAPP.resolve("views/demo/reload.view.js");
		Files.write(view, "({ client: { version: 1 } })".getBytes());
		assertTrue(get("/app/demo/reload.u.js").body().contains("{\"version\":1}"));
		Files.write(view, "({ client: { version: 2 } })".getBytes());
		// The page still shows version 1 after the file changed, so outside development mode the
		// view is not read again.
		assertTrue(get("/app/demo/reload.u.js").body().contains("{\"version\":1}"));
		// In develop mode the next request reads the file again and shows version 2; finally
		// restores product.
		Environment.MODE = "develop";
		try {
			assertTrue(get("/app/demo/reload.u.js").body().contains("{\"version\":2}"));
		} finally {
			Environment.MODE = "product";
		}
	}
}
