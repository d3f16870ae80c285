/*
 * Runs the MyBatis data layer against the test database from the Spring context.
 * DefaultMyBatisDataProvider loads rows with and without paging, DefaultMyBatisDataHandler runs
 * single statements and statement groups, and MapperService runs one group isolated. Expected
 * numbers come from direct JdbcTemplate counts on xu_user, so the tests hold whatever rows other
 * tests have left.
 */
package com.garvebex.xu.data.mybatis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvebex.xu.framework.exception.OperationException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;

@SpringJUnitWebConfig(locations = "classpath:xu-context.xml")
class DataLayerTest {
	@Autowired
	DefaultMyBatisDataProvider provider;
	@Autowired
	DefaultMyBatisDataHandler handler;
	@Autowired
	MapperService mapperService;
	/**
	 * Built in setDataSource from the same DataSource the data layer uses, so the direct counts
	 * see its commits.
	 */
	JdbcTemplate jdbc;

	@Autowired
	void setDataSource(DataSource dataSource) {
		jdbc = new JdbcTemplate(dataSource);
	}

	/**
	 * Builds a map from alternating keys and values. An odd argument count throws
	 * ArrayIndexOutOfBoundsException, and a key that is not a String throws ClassCastException.
	 */
	static Map<String, Object> in(Object... pairs) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	/**
	 * The where text is concatenated into the query, so callers pass a complete literal condition.
	 */
	int count(String where) {
		return jdbc.queryForObject("select count(*) from xu_user where " + where, Integer.class);
	}

	@Test
	void listsRowsWithAndWithoutPaging() {
		Map<String, Object> out = new HashMap<>();
		List<?> all = (List<?>) provider.loadData(in("$statement$", "user.list"), out);
		assertEquals(count("1=1"), all.size());
		// Without $paging$, no total is counted.
		assertFalse(out.containsKey("$total$"));

		// $pageNo$ counts from 1, so page 2 of size 2 holds rows 2 and 3 of the full list, counted
		// from 0. $total$ then holds the full count.
		List<?> page = (List<?>) provider.loadData(in("$statement$", "user.list", "$paging$", true, "$pageNo$", 2, "$pageSize$", 2), out);
		assertEquals(all.subList(2, Math.min(4, all.size())), page);
		assertEquals(all.size(), out.get("$total$"));

		// bob is expected first for the filter ob, so the name filter matches inside names.
		List<?> bob = (List<?>) provider.loadData(in("$statement$", "user.list", "name", "ob"), new HashMap<>());
		assertEquals("bob", ((Map<?, ?>) bob.get(0)).get("name"));
	}

	@Test
	void countKeepsForeachAndBindValues() {
		Map<String, Object> out = new HashMap<>();
		// Of ids 2, 3 and 999 only two rows exist. $total$ is therefore 2, while a page of size 1
		// holds just id 2; the count statement needs the list's foreach values to bind its
		// placeholders.
		List<?> page = (List<?>) provider.loadData(in("$statement$", "test.byIds", "ids", Arrays.asList(2, 3, 999), "$paging$", true, "$pageSize$", 1), out);
		assertEquals(Arrays.asList(2), page);
		assertEquals(2, out.get("$total$"));
	}

	@Test
	void usesPagingStatementWhenOneExists() {
		Map<String, Object> out = new HashMap<>();
		List<?> page = (List<?>) provider.loadData(in("$statement$", "test.paged", "$paging$", true, "$pageSize$", 2), out);
		// The first row of the page is expected to be the highest id, which shows that the
		// statement's own paging version ran.
		assertEquals(jdbc.queryForObject("select max(id) from xu_user", Integer.class), page.get(0));
		assertEquals(count("1=1"), out.get("$total$"));
	}

	@Test
	void runsOneStatement() {
		// The row is inserted directly so that removing it does not depend on other tests' data.
		// handleData returns the number of affected rows, 1.
		jdbc.update("insert into xu_user (id, name) values (100, 'temp')");
		assertEquals(1, handler.handleData(in("$statement$", "user.remove", "id", 100), new HashMap<>()));
		assertEquals(0, count("id = 100"));
	}

	@Test
	void runsNumberedGroupPassingSelectResults() {
		Map<String, Object> out = new HashMap<>();
		// nanoTime keeps each run's name unique, so saving never collides with rows from earlier
		// runs.
		String name = "erin" + System.nanoTime();
		assertEquals(1, handler.handleData(in("$statement$", "user.save", "user", in("name", name, "email", "e@x")), out));
		// The new row must carry both the given fields and the newId that the group's select
		// produced.
		assertEquals(1, count("name = '" + name + "' and email = 'e@x' and id = " + out.get("newId")));
	}

	@Test
	void failingCheckRollsBackTheGroup() {
		int users = count("1=1");
		// alice already exists, so the group's check fails with code -1 and the statement's
		// message.
		OperationException e = assertThrows(OperationException.class,
				() -> handler.handleData(in("$statement$", "user.save", "user", in("name", "alice", "email", "new@x")), new HashMap<>()));
		assertEquals(-1, e.getCode());
		assertEquals("The name alice is already taken", e.getMessage());
		// Neither the row count nor the new email changed, so statements that ran before the
		// failing check were rolled back.
		assertEquals(users, count("1=1"));
		assertEquals(0, count("email = 'new@x'"));
		// executeIsolated shows the underlying failure: a MapperExecuteException whose cause is
		// the check exception, not the OperationException that handleData gives.
		MapperExecuteException cause = assertThrows(MapperExecuteException.class,
				() -> mapperService.executeIsolated(in("$statement$", "user.save", "user", in("name", "alice")), new HashMap<>()));
		assertTrue(cause.getCause() instanceof MapperExecutionCheckException);
	}

	@Test
	void notEqualCheckComparesTheRowCount() {
		// Touching the existing id 1 returns 1. For id -1 the row count misses the check value,
		// and the statement's message comes back.
		assertEquals(1, handler.handleData(in("$statement$", "test.touch", "id", 1), new HashMap<>()));
		OperationException e = assertThrows(OperationException.class,
				() -> handler.handleData(in("$statement$", "test.touch", "id", -1), new HashMap<>()));
		assertEquals("No user -1", e.getMessage());
	}
}
