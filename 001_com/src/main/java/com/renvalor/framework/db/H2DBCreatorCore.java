/*
 * Provides a lazily created singleton that owns an H2 database, by default a file under the upload
 * directory, and a shared HikariCP pool for it. Construction runs the inherited init, which first
 * fills the static URL, user and password from an optional properties file and then calls the
 * schema steps. Each step borrows a pooled connection through getConnection, runs its DDL, and
 * logs failures rather than rethrowing them. The pool is built once, on first use, from whatever
 * credentials are in the statics at that moment. An optional daemon timer prints pool counts to
 * standard output.
 */
package com.renvalor.framework.db;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.Driver;

public class H2DBCreatorCore extends EnterpriseDBCreater {

    private static final Logger s_logger = LogManager.getLogger(H2DBCreatorCore.class);

    private static final String DB_DRIVER = Driver.class.getName();
    /**
     * An instance field, so it is computed during construction, before the constructor body runs
     * init, from what dbFilePath returns at that moment. DATABASE_TO_UPPER=false keeps unquoted
     * names in the case written, AUTO_SERVER=TRUE lets more than one process open the same file,
     * and TIME ZONE=UTC fixes the session zone.
     */
    final String DB_URL = "jdbc:h2:"+ dbFilePath() +";DATABASE_TO_UPPER=false;AUTO_SERVER=TRUE;TIME ZONE=UTC";
    private static final String DB_USER = "username";
    private static final String DB_PASSWORD = "password";
    public static final String CONNECTOR_PROPERTIES_LOCATION = "h2-connector.xml";
    public static final String H2_URL = "H2_URL";
    public static final String H2_USER = "H2_USER";
    public static final String H2_PASSWORD = "H2_PASSWORD";

    /**
     * Static, so shared by every instance. They are read only by buildDataSource, so changes made
     * after the pool exists do not reach it.
     */
    private static String dbURL;
    private static String dbUser;
    private static String dbPassword;

    /**
     * Volatile so the double-checked test in getInstance sees a fully built instance published by
     * another thread.
     */
    private static volatile H2DBCreatorCore h2DBCreatorCore;

    private H2DBCreatorCore() {
        init();
    }

    public static H2DBCreatorCore getInstance() {
        // Logs the current reference on every call, including null before the first construction.
        s_logger.info("H2DBCreatorCore - "+h2DBCreatorCore);
        if (h2DBCreatorCore == null) {
            synchronized (H2DBCreatorCore.class) {
                if (h2DBCreatorCore == null) {
                    // Construction is where init runs, so credentials are loaded and the schema
                    // steps execute once for each instance created here.
                    h2DBCreatorCore = new H2DBCreatorCore();
                }
            }
        }

        return h2DBCreatorCore;
    }

    /**
     * Clears only the singleton reference, so the next getInstance constructs again and reruns
     * init. The static credentials and any pool already built are left as they are, and that pool
     * keeps its original URL.
     */
    public static void reset() {
        h2DBCreatorCore = null;
    }

    public static String dbFilePath() {
        String uploadDirectory = FileUtil.getUploadDirAbsFilePath();
        // Falls back to the working directory when the upload path is not valid.
        String uploadDir = StringUtil.isValid(uploadDirectory) ? uploadDirectory : ".";

        // Adds a separator only when the base lacks one. For example, an upload dir of /data/up
        // and one of /data/up/ both give /data/up/database/yc-db.
        return new StringBuilder(uploadDir).append(uploadDir.endsWith(File.separator)? "": File.separatorChar).append("database").append(File.separator).append("yc-db").toString();
    }

    /**
     * Points the credentials at an in-memory H2 database.
     */
    public static void createInMemoryDB() {
        // These values are used only if the pool has not been built yet, and initCredentials,
        // which runs on construction, overwrites them.
        dbURL = "jdbc:h2:mem:testdb";
        dbUser = DB_USER;
        dbPassword = DB_PASSWORD;
    }

    /**
     * Values from the properties file take precedence over the built-in file URL and defaults. A
     * key missing from the file keeps its built-in value.
     */
    @Override
    public void initCredentials() {
        // When loadProperties returns null, all three settings fall back to the built-in values
        // below.
        Properties h2Properties = FileUtil.loadProperties(CONNECTOR_PROPERTIES_LOCATION);
        if (h2Properties != null) {
            dbURL = h2Properties.getProperty(H2_URL, DB_URL);
            dbUser = h2Properties.getProperty(H2_USER, DB_USER);
            dbPassword = h2Properties.getProperty(H2_PASSWORD, DB_PASSWORD);
        } else {
            dbURL = DB_URL;
            dbUser = DB_USER;
            dbPassword = DB_PASSWORD;
        }
    }

    /**
     * Set once under a lock so that only the first call starts a timer; later calls return at
     * once.
     */
    private static volatile boolean monitorStarted = Boolean.FALSE;

    public static void startMonitoring(HikariDataSource dataSource) {
        synchronized (JDBCConnector.class) {
            if (monitorStarted) return;
            monitorStarted = true;
        }

        // The second argument makes this a daemon thread, so the timer does not keep the JVM
        // running at shutdown.
        Timer timer = new Timer("H2Core-HikariCP-Monitor", true);
        // Runs first with no delay and then every 10,000 ms, giving one line every ten seconds.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The catch around this body keeps a failing read from escaping run. An uncaught
                // exception in a TimerTask would end the Timer's thread and stop all later
                // reports.
                try {
                    HikariPoolMXBean poolBean = dataSource.getHikariPoolMXBean();
                    System.out.printf(
                            "H2Core HikariCP - Pool: %s | Total: %d | Active: %d | Idle: %d | Awaiting: %d%n",
                            dataSource.getPoolName(),
                            poolBean.getTotalConnections(),
                            poolBean.getActiveConnections(),
                            poolBean.getIdleConnections(),
                            poolBean.getThreadsAwaitingConnection()
                    );
                } catch (Exception e) {
                    System.err.println("Failed to log HikariCP metrics: " + e.getMessage());
                }
            }
        }, 0, 10_000);
    }

    /**
     * The one pool shared by all callers; volatile so the double-checked test in initDataSource
     * sees a fully initialised pool.
     */
    private static volatile HikariDataSource residentDBDataSource = null;

    @Override
    public Connection getConnection() throws SQLException {

        // initDataSource returns the existing pool after the first call, so this assignment stores
        // the same reference again.
        residentDBDataSource = initDataSource();

        // Each caller closes the returned connection, which hands it back to the pool instead of
        // closing the database.
        return residentDBDataSource.getConnection();
    }

    private static HikariDataSource initDataSource() {
        if (residentDBDataSource == null) {
            synchronized (H2DBCreatorCore.class) {
                // The second check under the lock stops two threads that both saw null from
                // building two pools.
                if (residentDBDataSource == null) {
                    residentDBDataSource = buildDataSource();
                    s_logger.info("H2Core: Initialized the connection pool - "+residentDBDataSource.getPoolName());
                }
            }
        }

        return residentDBDataSource;
    }

    private static HikariDataSource buildDataSource(){
        HikariConfig config = new HikariConfig();
        // System.nanoTime gives each built pool a distinct name, which keeps pools apart in logs
        // and in the MBeans registered below.
        config.setPoolName("H2Core-Pool-" + System.nanoTime());

        config.setDriverClassName(DB_DRIVER);
        config.setJdbcUrl(dbURL);
        config.setUsername(dbUser);
        config.setPassword(dbPassword);
        // At most 10 connections, with 5 kept idle. A borrower waits up to 10,000 ms for a
        // connection, idle extras beyond the minimum are retired after 30,000 ms, and every
        // connection is replaced after 1,800,000 ms, which is 30 minutes.
        config.setMaximumPoolSize(10);
        config.setMinimumIdle(5);
        config.setIdleTimeout(30000);
        config.setConnectionTimeout(10000);
        config.setMaxLifetime(1800000);
        // A connection held out of the pool for longer than 5,000 ms is logged as a possible leak.
        config.setLeakDetectionThreshold(5000);
        config.setRegisterMbeans(Boolean.TRUE);

        // Stores the pool in the static field here as well; the caller assigns the same reference
        // again.
        residentDBDataSource = new HikariDataSource(config);
        return residentDBDataSource;
    }

    @Override
    public void createLogErrorTable() {
        // Try-with-resources returns the connection to the pool and closes the statement even when
        // the DDL fails.
        try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
            // IF NOT EXISTS makes this step harmless on every startup after the first. An existing
            // table is left unchanged, so new columns need a separate ALTER.
            String createLogErrorTable = "CREATE TABLE IF NOT EXISTS log_error (" +
                    "log_error_id INT AUTO_INCREMENT PRIMARY KEY, " +
                    "org VARCHAR(255), " +
                    "app VARCHAR(255), " +
                    "log_file VARCHAR(255), " +
                    "match_pattern VARCHAR(1250), " +
                    "raw_log_line VARCHAR(1250), " +
                    "occurred_at TIMESTAMP, " +
                    "last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
                    ")";
            statement.executeUpdate(createLogErrorTable);
            s_logger.info("log_error table created successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to create DB: "+ ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void createYCIncidentsInfoTable() {
        try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
            // Two later steps in createDB alter this table, so it must exist before they run.
            String createYCIncidentInfoTable = "CREATE TABLE IF NOT EXISTS yc_incidents_info (" +
                    "incident_id INT AUTO_INCREMENT PRIMARY KEY, " +
                    "ou VARCHAR(255), " +
                    "incident_year_month VARCHAR(255), " +
                    "timestamp VARCHAR(255), " +
                    "appname VARCHAR(1250), " +
                    "hostname VARCHAR(1250), " +
                    "tags VARCHAR(1250), " +
                    "hide_incident BOOLEAN," +
                    "filepath VARCHAR(255)," +
                    "summary TEXT," +
                    "created_at TIMESTAMP," +
                    "timezone VARCHAR(255)," +
                    "is_problematic_incident BOOLEAN" +
                    ")";
            statement.executeUpdate(createYCIncidentInfoTable);
            s_logger.info("yc_incidents_info table created successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to create DB: "+ ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void createKeyValueTable() {
        try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
            String createKeyValueTable = "CREATE TABLE IF NOT EXISTS key_value (" +
                    "id INT AUTO_INCREMENT PRIMARY KEY, " +
                    "ou VARCHAR(255), " +
                    "is_db_sync_with_fs BOOLEAN" +
                    ")";
            statement.executeUpdate(createKeyValueTable);
            s_logger.info("key_value table created successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to create DB: "+ ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void alterYCIncidentsInfoTable() {
        try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
            // Adds a unique constraint on the pair, so inserting a second row with the same
            // timestamp and created_at values fails. IF NOT EXISTS keeps a rerun from failing once
            // the constraint is there.
            String alterTable = "ALTER TABLE yc_incidents_info " +
                    "ADD CONSTRAINT IF NOT EXISTS UC_Timestamp_CreatedAt UNIQUE (timestamp, created_at)";
            statement.executeUpdate(alterTable);
            s_logger.info("Checked and altered yc_incidents_info table if needed successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to alter yc_incidents_info table: " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void createGCMetricsTables(){
        // All four tables, their indexes and the column addition share one statement inside one
        // try, so the first failing statement skips every one after it.
        try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
            // Each metrics table is keyed on (id, time_stamp), so two samples for the same id at
            // the same instant cannot both be stored.
            String createGcMetricsTable = "CREATE TABLE IF NOT EXISTS gc_metrics (" +
                    "id text, " +
                    "org text, " +
                    "host text, " +
                    "process_id int, " +
                    "app text, " +
                    "time_stamp timestamp, " +
                    "timezone_id text, " +
                    "throughput FLOAT, " +
                    "pause_time FLOAT, " +
                    "object_creation_rate text, " +
                    "PRIMARY KEY (id, time_stamp)" +
                    ")";
            statement.executeUpdate(createGcMetricsTable);
            s_logger.info("gc_metrics table created successfully.");

            String createM3ActionMetricsTable = "CREATE TABLE IF NOT EXISTS m3_action (" +
                    "id text, " +
                    "org text, " +
                    "host text, " +
                    "action text, " +
                    "time_stamp timestamp, " +
                    "reasons text, " +
                    "is_discarded_action boolean, " +
                    "discard_rule_match_string text, " +
                    "PRIMARY KEY (id, time_stamp)" +
                    ")";
            statement.executeUpdate(createM3ActionMetricsTable);
            s_logger.info("m3_action table created successfully.");

            String createTdMetricsTable = "CREATE TABLE IF NOT EXISTS td_metrics (" +
                    "id text, " +
                    "org text, " +
                    "host text, " +
                    "process_id int, " +
                    "app text, " +
                    "time_stamp timestamp, " +
                    "timezone_id text, " +
                    "runnable int, " +
                    "timed_waiting int, " +
                    "waiting int, " +
                    "blocked_thread int, " +
                    "terminated int, " +
                    "in_native int, " +
                    "thread_blocked int, " +
                    "unable_determine int, " +
                    "PRIMARY KEY (id, time_stamp)" +
                    ")";
            statement.executeUpdate(createTdMetricsTable);
            s_logger.info("td_metrics table created successfully.");

            String createTopMetricsTable = "CREATE TABLE IF NOT EXISTS top_metrics (" +
                    "id text, " +
                    "org text, " +
                    "host text, " +
                    "process_id int, " +
                    "app text, " +
                    "time_stamp timestamp, " +
                    "timezone_id text, " +
                    "os_type text, " +
                    "cpu float, " +
                    "memory float, " +
                    "PRIMARY KEY (id, time_stamp)" +
                    ")";
            statement.executeUpdate(createTopMetricsTable);
            s_logger.info("top_metrics table created successfully.");




            String createIdxGcMetricsTable = "CREATE INDEX IF NOT EXISTS idx_gc_metrics_id_timestamp  on gc_metrics(id, time_stamp);";
            String createIdxTdMetricsTable = "CREATE INDEX IF NOT EXISTS idx_td_metrics_id_timestamp  on td_metrics(id, time_stamp);";
            String createIdxTopMetricsTable = "CREATE INDEX IF NOT EXISTS idx_top_metrics_id_timestamp on top_metrics(id, time_stamp);";
            String createIdxM3ActionMetricsTable = "CREATE INDEX IF NOT EXISTS idx_m3_action_id_timestamp   on m3_action(id, time_stamp);";
            // The CREATE above has no app column, so this adds it both to a freshly created
            // m3_action table and to one that already existed without it.
            String alterM3ActionTable = "ALTER TABLE m3_action ADD COLUMN IF NOT EXISTS app text";


            statement.executeUpdate(createIdxGcMetricsTable);
            statement.executeUpdate(createIdxTdMetricsTable);
            statement.executeUpdate(createIdxTopMetricsTable);
            statement.executeUpdate(createIdxM3ActionMetricsTable);
            statement.executeUpdate(alterM3ActionTable);
            s_logger.info("m3 metrics indices created successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to create DB: "+ ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public boolean isConfigPresent() {
        // Checks only that the properties file exists, not that it holds the H2 keys;
        // initCredentials fills defaults for any key that is absent.
        return FileUtil.exists(CONNECTOR_PROPERTIES_LOCATION);
    }

    public int userRowCount() {
        int rowCount = 0;
        // Counts rows in user_ee, a table that none of the steps here create; the query fails if
        // that table is absent.
        try (Connection connection = getConnection(); Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM user_ee")) {
            if (resultSet.next()) {
                rowCount = resultSet.getInt(1);
            }
        } catch (Exception e) {
            s_logger.error("Failed to get row count: "+ ExceptionUtil.getDetails(e));
        }
        // Returns 0 both for an empty table and for any failure, so callers cannot tell the two
        // apart.
        return rowCount;
    }

    @Override
    public void alterYcIncidentsInfoTableSummaryColumn() throws SQLException {
        try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
            // Sets the summary column's type to TEXT. This runs on every createDB call, including
            // when the column is already TEXT.
            String alterTable = "ALTER TABLE yc_incidents_info ALTER COLUMN summary TEXT";
            statement.executeUpdate(alterTable);
            s_logger.info("alterYCIncidentsInfoTableSummaryColumn: summary column altered to TEXT successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to alter yc_incidents_info table: " + ExceptionUtil.getDetails(e));
        }

    }

}
