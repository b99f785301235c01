/*
 * Sets up the enterprise schema in PostgreSQL through a lazily built HikariCP pool. getInstance
 * makes the single instance, and its constructor calls init, so initCredentials reads connection
 * settings from connector-postgres.xml before createDB asks for the first connection. Each setup
 * step borrows its own pooled connection, logs any failure and returns, so one failed step does
 * not stop the next. Most statements use IF NOT EXISTS, ON CONFLICT or a catalog lookup, so setup
 * can run again over an existing schema. startMonitoring can print pool metrics from a daemon
 * timer.
 */
package com.renvalor.framework.connector;

import com.renvalor.framework.entity.RoleEnum;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PostgresDBCreator extends EnterpriseDBCreater {
    private static final Logger s_logger = LogManager.getLogger(PostgresDBCreator.class);

    public static final String CONNECTOR_PROPERTIES_LOCATION = "connector-postgres.xml";

    public static final String SQL_URL = "JDBC_URL";
    public static final String SQL_USER = "JDBC_USER";
    public static final String SQL_PASSWORD = "JDBC_PASSWORD";

    private static String dbURL;
    private static String dbUser;
    private static String dbPassword;
    /**
     * Built once by getInstance with double-checked locking. The field is volatile, so a thread
     * that sees it non-null also sees the fully constructed object, including the setup that
     * createDB ran in the constructor.
     */
    private static volatile PostgresDBCreator postgresDbCreator;

    private PostgresDBCreator(){
        init();
    }

    public static PostgresDBCreator getInstance() {
        if (postgresDbCreator == null) {
            synchronized (PostgresDBCreator.class) {
                if (postgresDbCreator == null) {
                    postgresDbCreator = new PostgresDBCreator();
                }
            }
        }
        return postgresDbCreator;
    }

    /**
     * Static methods hide rather than override, so this clears only the singleton and the cached
     * config flag. The next instance repeats setup only if EnterpriseDBCreater.reset has also run.
     * The pool in postgresDBDataSource is kept.
     */
    public static void reset() {
        postgresDbCreator = null;
        isPostGresConfigured = Boolean.FALSE;
    }

    /**
     * Holds the properties that initCredentials loaded. It stays null when FileUtil.loadProperties
     * gives null, and isConfigPresent reports exactly that.
     */
    public static Properties postgresConnector = null;

    @Override
    public void initCredentials() {
        postgresConnector = FileUtil.loadProperties(CONNECTOR_PROPERTIES_LOCATION);
        if(postgresConnector != null) {
            // String.valueOf on a missing key yields the text "null" rather than null, and that
            // text then reaches buildDataSource as the URL, user or password.
            dbURL = String.valueOf(postgresConnector.get(SQL_URL));
            dbUser = String.valueOf(postgresConnector.get(SQL_USER));
            dbPassword = String.valueOf(postgresConnector.get(SQL_PASSWORD));
        }
    }

    /**
     * The check and the set happen together under a class lock, so only the first caller schedules
     * a timer. Later calls return at once, even when they pass a different data source.
     */
    private static volatile boolean monitorStarted = Boolean.FALSE;// Ensure single monitor thread per JVM

    public static void startMonitoring(HikariDataSource dataSource) {
        synchronized (JDBCConnector.class) {// Ensure only one monitor starts
            if (monitorStarted) return;
            monitorStarted = true;
        }

        // Daemon thread, so the timer does not keep the JVM alive. The first report runs at once,
        // then one follows every 10,000 ms.
        Timer timer = new Timer("PostgreSQL-HikariCP-Monitor", true);  // true = daemon thread
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    HikariPoolMXBean poolBean = dataSource.getHikariPoolMXBean();
                    System.out.printf(
                            "PostgreSQL HikariCP - Pool: %s | Total: %d | Active: %d | Idle: %d | Awaiting: %d%n",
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
        }, 0, 10_000); // run every 10 seconds
    }

    private static volatile HikariDataSource postgresDBDataSource = null;
    /**
     * Tri-state: null means not yet checked, and isPostGresConfigured then loads the file once and
     * caches the result.
     */
    private static Boolean isPostGresConfigured;

    @Override
    public Connection getConnection() throws SQLException {
        // Each call goes through initDataSource, so the first connection request builds the pool
        // and later requests reuse it. Callers must close the connection to return it to the pool.
        postgresDBDataSource = initDataSource();
        return postgresDBDataSource.getConnection();
    }

    /**
     * Double-checked locking: the unlocked read is cheap once the pool exists, and the second read
     * under the lock stops two threads from each building a pool.
     */
    private static HikariDataSource initDataSource() {
        if (postgresDBDataSource == null) {
            synchronized (PostgresDBCreator.class)  {
                if (postgresDBDataSource == null) {
                    postgresDBDataSource = buildDataSource();
                    s_logger.info("PostgreSQL: Initialized the connection pool - "+ postgresDBDataSource.getPoolName());
                }
            }
        }
        return postgresDBDataSource;
    }

    private static HikariDataSource buildDataSource() {
        // Reads the static dbURL, dbUser and dbPassword, so initCredentials has to run first. The
        // pool is built from whatever those fields hold at that moment.
        HikariConfig config = new HikariConfig();
        // The nanoTime suffix gives each pool built in the same JVM a distinct name, for example
        // after reset followed by a rebuild.
        config.setPoolName("PostgreSQL-Pool-" + System.nanoTime());
        config.setDriverClassName("org.postgresql.Driver");
        config.setJdbcUrl(dbURL);
        config.setUsername(dbUser);
        config.setPassword(dbPassword);

        // Connection pool tuning
        config.setMaximumPoolSize(10);                 // max connections
        config.setMinimumIdle(5);                     // min idle connections
        config.setIdleTimeout(30000);                  // 30s idle time
        config.setConnectionTimeout(10000);           // 10s wait time
        config.setMaxLifetime(1800000);               // 30m max connection lifespan
        config.setLeakDetectionThreshold(5000);       // warn if not closed
        // Enable JMX monitoring
        config.setRegisterMbeans(Boolean.TRUE);

        // The field is assigned here as well as by the caller in initDataSource. Both point to the
        // same object, and this happens while the caller still holds the class lock.
        postgresDBDataSource = new HikariDataSource(config);
        return postgresDBDataSource;
    }

    /**
     * Runs the statements on one connection, in order. A failure is logged, not thrown, and skips
     * the statements after it, so createDB goes on with its next step.
     */
    private void execute(String step, String... queries) {
        // One pooled connection per call, closed by try-with-resources. Under the pool's default
        // auto-commit, the queries that ran before a failing one stay applied.
        try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
            for (String query : queries) {
                statement.executeUpdate(query);
            }
            s_logger.info(step + " done successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to " + step + ": " + ExceptionUtil.getDetails(e));
        }
    }

    private static final String CHECK_PG_INDEX_QUERY = "SELECT COUNT(*) FROM pg_indexes WHERE indexname = ?";
    private static final String CHECK_PG_CONSTRAINT_QUERY = "SELECT COUNT(*) FROM pg_constraint WHERE conname = ?";

    /**
     * Runs query only when checkQuery counts nothing named name. PostgreSQL folds unquoted names
     * to lower case, so name is given in lower case. A failure is logged, not thrown.
     */
    private void executeIfMissing(String checkQuery, String name, String query) {
        try (Connection connection = getConnection(); PreparedStatement check = connection.prepareStatement(checkQuery)) {
            check.setString(1, name);
            boolean exists;
            try (ResultSet resultSet = check.executeQuery()) {
                // If the count query returns no row, the object is treated as missing, and the
                // query runs.
                exists = resultSet.next() && resultSet.getInt(1) > 0;
            }
            if (!exists) {
                try (Statement statement = connection.createStatement()) {
                    statement.executeUpdate(query);
                }
            }
            // This success message is logged whether the object was created or was already
            // present.
            s_logger.info(name + " checked and created if needed successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to create " + name + ": " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void createLogErrorTable() {
        // IF NOT EXISTS makes reruns a no-op, and an existing log_error table keeps its own
        // columns unchanged.
        execute("create log_error table", "CREATE TABLE IF NOT EXISTS log_error (" +
                "log_error_id SERIAL PRIMARY KEY, " +
                "org VARCHAR(255), " +
                "app VARCHAR(255), " +
                "log_file VARCHAR(255), " +
                "match_pattern VARCHAR(1250), " +
                "raw_log_line VARCHAR(1250), " +
                "occurred_at TIMESTAMP, " +
                "last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
                ")");
    }

    @Override
    public void createYCIncidentsInfoTable() {
        // An existing yc_incidents_info table is not altered here. alterYCIncidentsInfoTable and
        // alterYCIncidentsInfoTableSummaryColumn, which run later in createDB, adjust it.
        execute("create yc_incidents_info table", "CREATE TABLE IF NOT EXISTS yc_incidents_info (" +
                "incident_id SERIAL PRIMARY KEY, " +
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
                ")");
    }

    @Override
    public void createKeyValueTable() {
        execute("create key_value table", "CREATE TABLE IF NOT EXISTS key_value (" +
                "id SERIAL PRIMARY KEY, " +
                "ou VARCHAR(255), " +
                "is_db_sync_with_fs BOOLEAN" +
                ")");
    }

    /**
     * PostgreSQL has no ADD CONSTRAINT IF NOT EXISTS, so the constraint is looked up first.
     */
    @Override
    public void alterYCIncidentsInfoTable() {
        // Example: the DDL writes UC_Timestamp_CreatedAt unquoted, so PostgreSQL stores it as
        // uc_timestamp_createdat. On the second run the lookup finds one row, and the ALTER is
        // skipped.
        executeIfMissing(CHECK_PG_CONSTRAINT_QUERY, "uc_timestamp_createdat",
                "ALTER TABLE yc_incidents_info ADD CONSTRAINT UC_Timestamp_CreatedAt UNIQUE (timestamp, created_at)");
    }

    @Override
    public boolean isConfigPresent(){
        // Reflects only what this instance's initCredentials loaded, whereas the static
        // isPostGresConfigured reads the file on its own.
        return postgresConnector != null;
    }

    public static boolean isPostGresConfigured(){
        // After reset the flag is FALSE rather than null, so this returns false without reading
        // the file again.
        if( isPostGresConfigured == null ){
            Properties properties = FileUtil.loadProperties(CONNECTOR_PROPERTIES_LOCATION);
            isPostGresConfigured = properties != null;
        }
        return isPostGresConfigured;
    }

    @Override
    public void createGCMetricsTables() {
        // Runs for every offering, not only enterprise. Tables come before their indexes because a
        // failure skips the statements after it. The final ALTER adds app to an m3_action table
        // that lacks that column.
        execute("create gc metrics tables",
                "CREATE TABLE IF NOT EXISTS gc_metrics (id text, org text, host text, process_id int, app text, " +
                        "time_stamp timestamp, timezone_id text, throughput FLOAT, pause_time FLOAT, " +
                        "object_creation_rate text, PRIMARY KEY (id, time_stamp))",
                "CREATE TABLE IF NOT EXISTS m3_action (id text, org text, host text, action text, time_stamp timestamp, " +
                        "reasons text, is_discarded_action boolean, discard_rule_match_string text, PRIMARY KEY (id, time_stamp))",
                "CREATE TABLE IF NOT EXISTS td_metrics (id text, org text, host text, process_id int, app text, " +
                        "time_stamp timestamp, timezone_id text, runnable int, timed_waiting int, waiting int, " +
                        "blocked_thread int, terminated int, in_native int, thread_blocked int, unable_determine int, " +
                        "PRIMARY KEY (id, time_stamp))",
                "CREATE TABLE IF NOT EXISTS top_metrics (id text, org text, host text, process_id int, app text, " +
                        "time_stamp timestamp, timezone_id text, os_type text, cpu float, memory float, PRIMARY KEY (id, time_stamp))",
                "CREATE INDEX IF NOT EXISTS idx_gc_metrics_id_timestamp on gc_metrics(id, time_stamp)",
                "CREATE INDEX IF NOT EXISTS idx_td_metrics_id_timestamp on td_metrics(id, time_stamp)",
                "CREATE INDEX IF NOT EXISTS idx_top_metrics_id_timestamp on top_metrics(id, time_stamp)",
                "CREATE INDEX IF NOT EXISTS idx_m3_action_id_timestamp on m3_action(id, time_stamp)",
                "ALTER TABLE m3_action ADD COLUMN IF NOT EXISTS app text");
    }

    @Override
    public void createUserTable() {
        execute("create user_ee table", "CREATE TABLE IF NOT EXISTS user_ee (user_id SERIAL PRIMARY KEY, email VARCHAR(255))");
    }

    @Override
    public void createYCAnalysisLimitTable() {
        execute("create yc_analysis_limit table",
                "CREATE TABLE IF NOT EXISTS yc_analysis_limit (id SERIAL PRIMARY KEY, org_id INT, analysis_limit INT)");
    }

    @Override
    public void createOrgTable() {
        execute("create org table", "CREATE TABLE IF NOT EXISTS org (" +
                "org_id SERIAL PRIMARY KEY, org_name VARCHAR(255), is_idp_group BOOLEAN DEFAULT FALSE)");
    }

    @Override
    public void createUserOrgTable() {
        // No primary key or uniqueness, so the same user and org pair can appear more than once.
        // createDB later adds idx_user_org_user_id_org_id on these two columns.
        execute("create user_org table", "CREATE TABLE IF NOT EXISTS user_org (" +
                "user_id INT, org_id INT, is_admin BOOLEAN, invitation_status VARCHAR(255), role_id INT)");
    }

    @Override
    public void createLicenseeOrgTable() {
        execute("create licensee_org table",
                "CREATE TABLE IF NOT EXISTS licensee_org (id SERIAL PRIMARY KEY, licensee VARCHAR(255), org_id INT)");
    }

    @Override
    public void createSeatLicenseTrackerTable() {
        execute("create seat_license_tracker table",
                "CREATE TABLE IF NOT EXISTS seat_license_tracker (id SERIAL PRIMARY KEY, user_id INT, last_updated TIMESTAMP)");
    }

    @Override
    public void createRole() {
        // The UNIQUE constraint on role_name is what ON CONFLICT (role_name) in insertRoles relies
        // on.
        execute("create role table", "CREATE TABLE IF NOT EXISTS role (role_id SERIAL PRIMARY KEY, role_name VARCHAR(255) UNIQUE)");
    }

    /**
     * A user_org row without a role gets ADMIN when it is an admin, USER otherwise.
     */
    @Override
    public void updateUserOrg() {
        // Example: a row with is_admin true and role_id null gets the role_id of ADMIN. A row
        // whose is_admin is null falls to the ELSE branch and gets USER. If role has no matching
        // name, the subquery gives null and role_id stays null, so insertRoles must run first.
        // Rows that already have a role are left alone.
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(
                "UPDATE user_org SET role_id = (SELECT role_id FROM role WHERE role_name = " +
                        "CASE WHEN user_org.is_admin THEN ? ELSE ? END) WHERE role_id IS NULL")) {
            statement.setString(1, RoleEnum.ADMIN.name());
            statement.setString(2, RoleEnum.USER.name());
            s_logger.info("Role set on " + statement.executeUpdate() + " user_org rows.");
        } catch (Exception e) {
            s_logger.error("Failed to update user_org roles: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * One role row for each RoleEnum constant; a role already stored is left as it is.
     */
    @Override
    public void insertRoles() {
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO role (role_name) VALUES (?) ON CONFLICT (role_name) DO NOTHING")) {
            for (RoleEnum role : RoleEnum.values()) {
                statement.setString(1, role.name());
                statement.executeUpdate();
            }
            s_logger.info("Roles inserted successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to insert roles: " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void createIdpGroupMapperTable() {
        execute("create idp_group_mapper table",
                "CREATE TABLE IF NOT EXISTS idp_group_mapper (id SERIAL PRIMARY KEY, idp_group VARCHAR(255), org_id INT)");
    }

    /**
     * Runs query only when PostgreSQL has no index named indexName yet.
     */
    @Override
    public void createIndex(String indexName, String query) {
        // The index names that createDB passes are already lower case, matching how pg_indexes
        // stores unquoted names.
        executeIfMissing(CHECK_PG_INDEX_QUERY, indexName, query);
    }

    @Override
    public void createAppLogMyPatternTable() {
        // IF NOT EXISTS leaves an existing table unchanged, so a table that lacks api_key gets it
        // from alterYcApplogMyPatternTable.
        execute("create yc_applog_my_pattern table", "CREATE TABLE IF NOT EXISTS yc_applog_my_pattern (" +
                "org_id INT, pattern TEXT, api_key VARCHAR(255), last_updated TIMESTAMP)");
    }

    @Override
    public void alterYCIncidentsInfoTableSummaryColumn()throws SQLException{
        // This statement has no existence guard, so it runs on every setup and succeeds while the
        // column exists. Any failure is logged by execute, so nothing is thrown despite the
        // declared SQLException.
        execute("alter yc_incidents_info summary column to TEXT",
                "ALTER TABLE yc_incidents_info ALTER COLUMN summary TYPE TEXT");
    }

    /**
     * Adds api_key to a yc_applog_my_pattern table made before the column existed.
     */
    @Override
    public void alterYcApplogMyPatternTable() throws SQLException {
        execute("add api_key to yc_applog_my_pattern table",
                "ALTER TABLE yc_applog_my_pattern ADD COLUMN IF NOT EXISTS api_key VARCHAR(255)");
    }
}
