/*
 * Checks how LogErrorRuleSettings builds log error rules from each of its sources. The sources are
 * a JSON document parsed directly, a settings file in configDir under the enterprise offering,
 * rows of yc_log_error_settings for one API key in a fresh Postgres database, and an object
 * fetched from S3-style storage described by storage.xml. Loaded settings get the resident rules
 * appended after the stored global rules, once each, and withResident rebuilds that list for the
 * expectations. The tests share the process-wide properties configDir and appOffering, so each
 * test sets what it needs before it calls in.
 */
package io.cyrizo.errorrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.framework.connector.PostgresDBCreator;
import com.renvalor.framework.connector.TestPostgres;
import com.sun.net.httpserver.HttpServer;

import io.cyrizo.entity.rule.ApplicationErrorRules;
import io.cyrizo.entity.rule.Capture360Data;
import io.cyrizo.entity.rule.LogErrorRule;
import io.cyrizo.entity.rule.LogErrorSettings;
import io.cyrizo.search.MatchCriteria;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.s3.S3StandIn;

class LogErrorRuleSettingsTest {

    private static final String OOM = "java.lang.outofmemoryerror";
    /**
     * Two global rules, one counting 3 hits in a 1m window and one LOG_ERROR_SEARCH rule with
     * neither, plus one rule for the app shop. The same text is parsed, written as the enterprise
     * file and served as the storage object, so all three tests expect the same rules.
     */
    private static final String DOCUMENT = "{\"capture360Data\":{"
            + "\"globalSettings\":[{\"matchPatterns\":[\"connection aborted\"],\"matchCriteria\":\"NONE\",\"count\":3,\"timeWindow\":\"1m\"},"
            + "{\"matchPatterns\":[\"" + OOM + "\"],\"matchCriteria\":\"LOG_ERROR_SEARCH\"}],"
            + "\"appSettings\":[{\"appName\":\"shop\",\"logRules\":[{\"matchPatterns\":[\"timeout\"],\"matchCriteria\":\"NONE\",\"count\":2,\"timeWindow\":\"5m\"}]}]}}";

    @TempDir
    Path configDir;

    /**
     * Only the enterprise test sets appOffering; clearing it keeps a later test, such as the
     * database one, from still running under that offering.
     */
    @AfterEach
    void clearOffering() {
        System.clearProperty("appOffering");
    }

    private static LogErrorRule rule(String pattern, MatchCriteria criteria, int count, String timeWindow) {
        return new LogErrorRule(List.of(pattern), criteria, count, timeWindow);
    }

    /** The stored rules first, then the resident ones that are not already there. */
    private static List<LogErrorRule> withResident(LogErrorRule... stored) {
        List<LogErrorRule> expected = new ArrayList<>(List.of(stored));
        // Membership goes by LogErrorRule equality, so a resident rule equal to a stored one keeps
        // the stored position and is not added twice; the remaining resident rules keep their
        // order.
        LogErrorRuleSettings.getResidentLogErrors().stream().filter(r -> !expected.contains(r)).forEach(expected::add);
        return expected;
    }

    @Test
    void parseReadsTheDocumentAndGivesNullForBadJson() {
        Capture360Data data = LogErrorRuleSettings.parse(DOCUMENT).getCapture360Data();
        // The LOG_ERROR_SEARCH rule uses the two-argument constructor because its JSON has no
        // count or timeWindow, so the parsed rule must equal what that constructor gives.
        assertEquals(List.of(rule("connection aborted", MatchCriteria.NONE, 3, "1m"),
                new LogErrorRule(List.of(OOM), MatchCriteria.LOG_ERROR_SEARCH)), data.getGlobalSettings());
        ApplicationErrorRules shop = data.getAppSettings().get(0);
        assertEquals("shop", shop.getAppName());
        assertEquals(List.of(rule("timeout", MatchCriteria.NONE, 2, "5m")), shop.getLogRules());

        // A truncated document yields null instead of an exception.
        assertNull(LogErrorRuleSettings.parse("{\"capture360Data\":"));
    }

    @Test
    void enterpriseAddsResidentRulesOnceAndKeepsTheSettings() throws Exception {
        System.setProperty("configDir", configDir.toString());
        System.setProperty("appOffering", "enterprise");
        // The file takes the name LOG_ERROR_DETECTION_JSON in the directory that configDir points
        // to.
        Path file = Files.writeString(configDir.resolve(LogErrorRuleSettings.LOG_ERROR_DETECTION_JSON), DOCUMENT);

        LogErrorSettings settings = LogErrorRuleSettings.loadSettings("key");
        assertEquals(withResident(rule("connection aborted", MatchCriteria.NONE, 3, "1m"),
                new LogErrorRule(List.of(OOM), MatchCriteria.LOG_ERROR_SEARCH)), settings.getCapture360Data().getGlobalSettings());
        assertEquals("shop", settings.getCapture360Data().getAppSettings().get(0).getAppName());

        Files.delete(file);
        // With the file gone, a second load for the same key still returns the identical object,
        // so the first result is kept and handed out again rather than rebuilt.
        assertSame(settings, LogErrorRuleSettings.loadSettings("key"));
    }

    @Test
    void cloudBuildsRulesFromTheRowsOfTheApiKey() throws Exception {
        TestPostgres.useFreshDatabase("log_error_rule_settings_test", configDir);
        try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
             Statement ddl = cxn.createStatement();
             InputStream schema = getClass().getResourceAsStream("/yc_log_error_settings.sql");
             PreparedStatement insert = cxn.prepareStatement("INSERT INTO yc_log_error_settings "
                     + "(api_key, app_name, match_pattern, match_criteria, count, time_window) VALUES (?, ?, ?, ?, ?, ?)")) {
            ddl.execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
            // Columns follow the insert. A null or an empty app_name both give global rules. The
            // second pattern holds two patterns joined by splitProblems, which the expected rule
            // shows split in two. The unknown criteria row is left out of shop's rules, and the
            // key2 row never appears for key1.
            Object[][] rows = {
                    {"key1", null, OOM, "LOG_ERROR_SEARCH", 0, null},
                    {"key1", "", "connection abortedsplitProblemsconnection reset", "NONE", 3, "1m"},
                    {"key1", "shop", "timeout", "NONE", 2, "5m"},
                    {"key1", "billing", "deadlock", "LOG_ERROR_SEARCH", 1, "1m"},
                    {"key1", "shop", "refused", "NONE", 1, "1m"},
                    {"key1", "shop", "skipped", "NO_SUCH_CRITERIA", 1, "1m"},
                    {"key2", "other", "elsewhere", "NONE", 1, "1m"}};
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    // JDBC parameters are numbered from 1, hence i + 1.
                    insert.setObject(i + 1, row[i]);
                }
                insert.executeUpdate();
            }
        }

        // appOffering is unset here, so the settings come from key1's rows: global rules in row
        // order, then the resident ones.
        Capture360Data data = LogErrorRuleSettings.loadSettings("key1").getCapture360Data();
        assertEquals(withResident(new LogErrorRule(List.of(OOM), MatchCriteria.LOG_ERROR_SEARCH),
                new LogErrorRule(List.of("connection aborted", "connection reset"), MatchCriteria.NONE, 3, "1m")),
                data.getGlobalSettings());
        List<ApplicationErrorRules> apps = data.getAppSettings();
        // Apps come in the order of their first row, shop before billing, each with its rules in
        // row order.
        assertEquals(List.of("shop", "billing"), apps.stream().map(ApplicationErrorRules::getAppName).toList());
        assertEquals(List.of(rule("timeout", MatchCriteria.NONE, 2, "5m"), rule("refused", MatchCriteria.NONE, 1, "1m")),
                apps.get(0).getLogRules());
        assertEquals(List.of(rule("deadlock", MatchCriteria.LOG_ERROR_SEARCH, 1, "1m")), apps.get(1).getLogRules());

        // A key without rows still gets the resident global rules and an empty, non-null app list.
        Capture360Data unknown = LogErrorRuleSettings.loadSettings("unknown").getCapture360Data();
        assertEquals(LogErrorRuleSettings.getResidentLogErrors(), unknown.getGlobalSettings());
        assertTrue(unknown.getAppSettings().isEmpty());
    }

    @Test
    void remoteStorageReadsTheFileFromS3() throws Exception {
        System.setProperty("configDir", configDir.toString());
        // No storage.xml exists yet in configDir, so the call gives null.
        assertNull(LogErrorRuleSettings.loadFromRemoteStorage("log-error-settings.json"));

        Path objects = Files.createDirectories(configDir.resolve("objects/settings-bucket"));
        Files.writeString(objects.resolve("log-error-settings.json"), DOCUMENT);
        // The HTTP server is started over the objects directory, which holds settings-bucket as a
        // subdirectory; its port goes into ENDPOINT below.
        HttpServer server = S3StandIn.start(objects.getParent());
        try {
            Properties storage = new Properties();
            storage.setProperty("BUCKET_NAME", "settings-bucket");
            storage.setProperty("REGION", "us-east-1");
            storage.setProperty("ACCESS_KEY", "test");
            storage.setProperty("SECRET_KEY", "test");
            storage.setProperty("ENDPOINT", "http://127.0.0.1:" + server.getAddress().getPort());
            // storage.xml in configDir holds the bucket, region, keys and endpoint that
            // loadFromRemoteStorage connects with.
            try (OutputStream out = Files.newOutputStream(configDir.resolve("storage.xml"))) {
                storage.storeToXML(out, null);
            }
            assertEquals(DOCUMENT, LogErrorRuleSettings.loadFromRemoteStorage("log-error-settings.json"));
            // A key absent from the bucket also yields null.
            assertNull(LogErrorRuleSettings.loadFromRemoteStorage("absent.json"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
