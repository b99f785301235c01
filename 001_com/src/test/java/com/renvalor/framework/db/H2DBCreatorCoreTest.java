package com.renvalor.framework.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts H2DBCreatorCore twice under the enterprise offering with no connector configuration. It
 * expects no ERROR or FATAL log event, a database file under uploadDir, and the listed tables, one
 * unique constraint, a wide summary column, an app column and four indexes. A root-logger appender
 * registered in the static block collects error messages into errors for the whole JVM.
 */
class H2DBCreatorCoreTest {

    @TempDir
    static Path uploadDir;

    static final List<String> errors = new ArrayList<>();

    static {
        // The arguments are the appender name "errors", no filter, no layout and ignoreExceptions
        // true.
        AbstractAppender appender = new AbstractAppender("errors", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                // isMoreSpecificThan(Level.ERROR) is true for ERROR and FATAL, so warnings and
                // lower are ignored.
                if (event.getLevel().isMoreSpecificThan(Level.ERROR)) {
                    errors.add(event.getMessage().getFormattedMessage());
                }
            }
        };
        // The appender is started before it is attached, since Log4j does not deliver events to an
        // appender that is not started.
        appender.start();
        ((Logger) LogManager.getRootLogger()).addAppender(appender);
    }

    /**
     * Reads the first column of the first row as a long, so it suits single-value queries such as
     * COUNT(*) or LENGTH.
     */
    static long count(Statement statement, String query) throws Exception {
        try (ResultSet resultSet = statement.executeQuery(query)) {
            resultSet.next();
            return resultSet.getLong(1);
        }
    }

    @Test
    void enterpriseStartCreatesTheLocalSchemaAndStartsAgainCleanly() throws Exception {
        System.setProperty("appOffering", "enterprise");
        System.setProperty("uploadDir", uploadDir.toString());
        // configDir points at a folder that does not exist, so no connector properties are found
        // and the default database under uploadDir is expected.
        System.setProperty("configDir", uploadDir.resolve("no-config").toString());

        // The first instance is kept and queried after the restart, so its getConnection must
        // still work once reset has run.
        H2DBCreatorCore creator = H2DBCreatorCore.getInstance();
        H2DBCreatorCore.reset();
        H2DBCreatorCore.getInstance();

        // The second start must log no errors, for example from creating tables that already
        // exist.
        assertEquals(List.of(), errors);
        assertTrue(Files.exists(uploadDir.resolve("database/yc-db.mv.db")));
        try (Connection connection = creator.getConnection(); Statement statement = connection.createStatement()) {
            // All seven named tables must exist; a missing one makes the count fall below 7.
            assertEquals(7, count(statement, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME IN "
                    + "('log_error','yc_incidents_info','key_value','gc_metrics','m3_action','td_metrics','top_metrics')"));
            assertEquals(1, count(statement, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS "
                    + "WHERE CONSTRAINT_TYPE = 'UNIQUE' AND TABLE_NAME = 'yc_incidents_info'"));
            String summary = "s".repeat(5000);
            // A 5000-character summary must come back at full length, so the column holds at least
            // that many characters.
            statement.executeUpdate("INSERT INTO yc_incidents_info (timestamp, summary) VALUES ('t1', '" + summary + "')");
            assertEquals(5000, count(statement, "SELECT LENGTH(summary) FROM yc_incidents_info"));
            assertEquals(1, count(statement, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'm3_action' AND COLUMN_NAME = 'app'"));
            // Four indexes must match the idx_%_id_timestamp name pattern.
            assertEquals(4, count(statement, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.INDEXES WHERE INDEX_NAME LIKE 'idx_%_id_timestamp'"));
        }
        // Schema creation alone must leave the count reported by userRowCount at 0.
        assertEquals(0, creator.userRowCount());
    }
}
