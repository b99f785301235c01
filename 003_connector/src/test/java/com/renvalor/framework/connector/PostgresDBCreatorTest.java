/*
 * Checks that PostgresDBCreator builds the expected tables, constraint, indexes and role rows in a
 * fresh database. It also checks that a second start on the same database logs no error. Order
 * matters: configDir first names a folder with no config, then TestPostgres writes a config and
 * repoints configDir before getInstance is called.
 */
package com.renvalor.framework.connector;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PostgresDBCreatorTest {

    @TempDir
    Path tempDir;

    /**
     * The appender below fills this with every ERROR-level message logged while the test runs.
     */
    private final List<String> errors = new ArrayList<>();

    @Test
    void createsEverySchemaTableAndStartsAgainWithoutError() throws Exception {
        // The empty folder is never created, so no config can be found there.
        System.setProperty("configDir", tempDir.resolve("empty").toString());
        assertFalse(PostgresDBCreator.isPostGresConfigured());

        AbstractAppender appender = new AbstractAppender("errors", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                errors.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        // The appender is attached to the root logger at ERROR, and updateLoggers makes the
        // running loggers pick up the change.
        context.getConfiguration().getRootLogger().addAppender(appender, Level.ERROR, null);
        context.updateLoggers();

        TestPostgres.useFreshDatabase("schema_test", tempDir.resolve("config"));
        System.setProperty("appOffering", "enterprise");
        PostgresDBCreator creator = PostgresDBCreator.getInstance();
        assertTrue(creator.isConfigPresent());
        // The comparison is exact: an extra or missing table in the public schema fails here.
        assertEquals(Set.of("log_error", "yc_incidents_info", "key_value", "gc_metrics", "m3_action", "td_metrics",
                "top_metrics", "yc_applog_my_pattern", "idp_group_mapper", "licensee_org", "seat_license_tracker",
                "yc_analysis_limit", "user_ee", "org", "user_org", "role"), names(creator, "SELECT table_name FROM information_schema.tables WHERE table_schema = 'public'"));
        assertTrue(names(creator, "SELECT conname FROM pg_constraint").contains("uc_timestamp_createdat"));

        // The index is made once now and again after the restart, where it already exists and must
        // still log no error.
        creator.createIndex("idx_key_value_ou", "CREATE INDEX idx_key_value_ou ON key_value(ou)");
        try (Connection connection = creator.getConnection(); Statement statement = connection.createStatement()) {
            // The rows are written without a role_id. After the restart, the join below expects
            // user 1 as ADMIN and user 2 as USER, matching their is_admin values.
            statement.executeUpdate("INSERT INTO user_org (user_id, org_id, is_admin) VALUES (1, 1, true), (2, 1, false)");
        }
        // Clearing both singletons makes the next getInstance start against the already filled
        // database. The old creator is still used for the queries that follow.
        PostgresDBCreator.reset();
        EnterpriseDBCreater.reset();
        PostgresDBCreator.getInstance();
        creator.createIndex("idx_key_value_ou", "CREATE INDEX idx_key_value_ou ON key_value(ou)");
        assertTrue(names(creator, "SELECT indexname FROM pg_indexes").containsAll(
                Set.of("idx_key_value_ou", "idx_user_ee_user_id", "idx_user_org_user_id_org_id")));
        assertEquals(Set.of("SUPER_ADMIN", "ADMIN", "USER"), names(creator, "SELECT role_name FROM role"));
        assertEquals(Set.of("1 ADMIN", "2 USER"), names(creator,
                "SELECT uo.user_id || ' ' || r.role_name FROM user_org uo JOIN role r ON r.role_id = uo.role_id"));
        assertEquals(List.of(), errors);
    }

    /**
     * Collects the first column of each row, sorted and without duplicates; a NULL value makes
     * TreeSet.add throw.
     */
    private static Set<String> names(PostgresDBCreator creator, String query) throws Exception {
        Set<String> names = new TreeSet<>();
        try (Connection connection = creator.getConnection(); Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(query)) {
            while (resultSet.next()) {
                names.add(resultSet.getString(1));
            }
        }
        return names;
    }
}
