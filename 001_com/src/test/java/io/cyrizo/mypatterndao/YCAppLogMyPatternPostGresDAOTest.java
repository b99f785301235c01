/*
 * Walks the Postgres DAO for per-organization patterns through one lifecycle on a fresh database.
 * It covers the negative org id check before any configuration, inserts, reads by org and by API
 * key, update, delete, and delete by org. It ends with the delete of all rows, which stays refused
 * until ALLOW_DB_DELETE_PROPERTY is true. Each step relies on the rows the earlier steps left.
 */
package io.cyrizo.mypatterndao;

import static org.junit.jupiter.api.Assertions.*;

import com.renvalor.framework.connector.PostgresDBCreator;
import com.renvalor.framework.connector.TestPostgres;
import com.renvalor.util.DBDeleteUtil;

import io.cyrizo.entity.YCAppLogMyPattern;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class YCAppLogMyPatternPostGresDAOTest {

	@TempDir
	Path tempDir;

	private final YCAppLogMyPatternDAO dao = new YCAppLogMyPatternPostGresDAO();

	@Test
	void storesUpdatesAndDeletesPatterns() throws Exception {
		// No configuration yet: the negative id is refused before any connection is tried.
		IllegalStateException negative = assertThrows(IllegalStateException.class, () -> dao.insert(-1, "x", "k"));
		assertEquals("Org Id can not be less than 0", negative.getMessage());

		TestPostgres.useFreshDatabase("my_pattern_test", tempDir);
		System.setProperty("appOffering", "enterprise");
		assertTrue(PostgresDBCreator.isPostGresConfigured());

		assertEquals(1, dao.insert(1, "OutOfMemoryError", "key1"));
		assertEquals(1, dao.insert(1, "Deadlock", "key1"));
		assertEquals(1, dao.insert(2, "Timeout", "key2"));
		YCAppLogMyPattern stored = dao.selectAllAPIKey("key2").get(0);
		assertEquals(List.of(2, "Timeout", "key2"), List.of(stored.getOrgid(), stored.getPattern(), stored.getApiKey()));

		// update takes the org, the new pattern and the pattern it replaces.
		assertEquals(1, dao.update(1, "StackOverflowError", "Deadlock"));
		assertEquals(List.of("OutOfMemoryError", "StackOverflowError"), patterns(dao.selectAll(1)));
		assertEquals(1, dao.delete(1, "OutOfMemoryError"));
		// Deletes are scoped to the org: org 2 has no such pattern, so no row goes.
		assertEquals(0, dao.delete(2, "StackOverflowError"));
		assertEquals(List.of("StackOverflowError"), patterns(dao.selectAllAPIKey("key1")));

		dao.deleteByOrgId(1);
		assertEquals(List.of(), dao.selectAll(1));
		assertEquals(1, dao.selectAll(2).size());

		// Without the property, the delete of all rows throws and leaves org 2's row in place.
		assertThrows(IllegalStateException.class, dao::delete);
		assertEquals(1, dao.selectAll(2).size());
		System.setProperty(DBDeleteUtil.ALLOW_DB_DELETE_PROPERTY, "true");
		dao.delete();
		assertEquals(List.of(), dao.selectAll(2));
	}

	/**
	 * Sorted so the assertions do not rely on the order in which rows come back.
	 */
	private static List<String> patterns(List<YCAppLogMyPattern> rows) {
		return rows.stream().map(YCAppLogMyPattern::getPattern).sorted().toList();
	}
}
