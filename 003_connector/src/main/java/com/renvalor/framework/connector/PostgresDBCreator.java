package com.renvalor.framework.connector;

import com.renvalor.util.FileUtil;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.sql.Connection;
import java.sql.SQLException;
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
    private static PostgresDBCreator postgresDbCreator;

    /**
     * init() loads credentials and runs createDB unless the parent flag is already set.
     */
    private PostgresDBCreator(){
        init();
    }

    /**
     * Only the first call constructs the instance, under the class lock.
     */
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
     * This clears the singleton and the cached check, but not the pool or the parent flag. A new
     * instance runs createDB again only after EnterpriseDBCreater.reset(). The flag is set to
     * FALSE rather than null, so isPostGresConfigured() returns false without reading the file
     * again.
     */
    public static void reset() {
        postgresDbCreator = null;
        isPostGresConfigured = Boolean.FALSE;
    }

    public static Properties postgresConnector = null;

    @Override
    public void initCredentials() {
        // If the file loads, a missing key becomes the text "null" through String.valueOf. If it
        // does not load, the fields keep their earlier values.
        postgresConnector = FileUtil.loadProperties(CONNECTOR_PROPERTIES_LOCATION);
        if(postgresConnector != null) {
            dbURL = String.valueOf(postgresConnector.get(SQL_URL));
            dbUser = String.valueOf(postgresConnector.get(SQL_USER));
            dbPassword = String.valueOf(postgresConnector.get(SQL_PASSWORD));
        }
    }

    private static volatile boolean monitorStarted = Boolean.FALSE;// Ensure single monitor thread per JVM

    public static void startMonitoring(HikariDataSource dataSource) {
        // The flag is checked and set under one lock, so a second call returns without starting
        // another timer.
        synchronized (JDBCConnector.class) {// Ensure only one monitor starts
            if (monitorStarted) return;
            monitorStarted = true;
        }

        // As a daemon thread, the timer does not keep the JVM alive. It reports immediately, then
        // every 10 seconds.
        Timer timer = new Timer("PostgreSQL-HikariCP-Monitor", true);  // true = daemon thread
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    HikariPoolMXBean poolBean = dataSource.getHikariPoolMXBean();
                    System.out.printf(
                            "PostgreSQL HikariCP - Pool: %s | Total: %d | Active: %d | Idle: %d | Awaiting: %d%n",
                            postgresDBDataSource.getPoolName(),
                            poolBean.getTotalConnections(),
                            poolBean.getActiveConnections(),
                            poolBean.getIdleConnections(),
                            poolBean.getThreadsAwaitingConnection()
                    );
                } catch (Exception e) {
                    // The exception is caught so that the run never throws, since an uncaught
                    // exception would cancel the Timer and stop all later reports.
                    System.err.println("Failed to log HikariCP metrics: " + e.getMessage());
                }
            }
        }, 0, 10_000); // run every 10 seconds
    }

    private static HikariDataSource postgresDBDataSource = null;
    private static Boolean isPostGresConfigured;

    @Override
    public Connection getConnection() throws SQLException {
        // The pool is built only on the first call, and later calls get the same pool. Callers
        // must close the connection.
        postgresDBDataSource = initDataSource();
        return postgresDBDataSource.getConnection();
    }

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
        HikariConfig config = new HikariConfig();
        // The nanoTime suffix gives every pool a distinct name, which keeps the JMX MBeans
        // registered under the pool name from clashing.
        config.setPoolName("PostgreSQL-Pool-" + System.nanoTime());
        config.setDriverClassName("org.postgresql.Driver");
        config.setJdbcUrl(dbURL);
        config.setUsername(dbUser);
        config.setPassword(dbPassword);

        // Connection pool tuning
        config.setMaximumPoolSize(10);                 // max connections
        // The pool holds 5 to 10 connections. Idle ones above the minimum are retired after 30
        // seconds.
        config.setMinimumIdle(5);                     // min idle connections
        config.setIdleTimeout(30000);                  // 30s idle time
        config.setConnectionTimeout(10000);           // 10s wait time
        config.setMaxLifetime(1800000);               // 30m max connection lifespan
        // A connection held longer than 5 seconds is logged as a possible leak.
        config.setLeakDetectionThreshold(5000);       // warn if not closed
        // Enable JMX monitoring
        config.setRegisterMbeans(Boolean.TRUE);

        postgresDBDataSource = new HikariDataSource(config);
        return postgresDBDataSource;
    }

    @Override
    public void createLogErrorTable() {

    }

    @Override
    public void createYCIncidentsInfoTable() {

    }

    @Override
    public void createKeyValueTable() {

    }

    @Override
    public void alterYCIncidentsInfoTable() {

    }

    @Override
    public boolean isConfigPresent(){
        // This is true only after initCredentials has loaded the file.
        return postgresConnector != null ? Boolean.TRUE : Boolean.FALSE;
    }

    public static boolean isPostGresConfigured(){
        // A null value means the file has not been checked yet. After the first check, the result
        // is cached and the file is not read again.
        if( isPostGresConfigured == null ){
            Properties properties = FileUtil.loadProperties(CONNECTOR_PROPERTIES_LOCATION);
            isPostGresConfigured = properties != null ? Boolean.TRUE : Boolean.FALSE;
        }
        return isPostGresConfigured;
    }

    @Override
    public void createGCMetricsTables() {

    }

    @Override
    public void createUserTable() {

    }

    @Override
    public void createYCAnalysisLimitTable() {

    }

    @Override
    public void createOrgTable() {

    }

    @Override
    public void createUserOrgTable() {

    }

    @Override
    public void createLicenseeOrgTable() {

    }

    @Override
    public void createSeatLicenseTrackerTable() {

    }

    @Override
    public void createRole() {

    }

    @Override
    public void updateUserOrg() {

    }

    @Override
    public void insertRoles() {

    }

    @Override
    public void createIdpGroupMapperTable() {

    }

    @Override
    public void createIndex(String indexName, String query) {

    }

    @Override
    public void createAppLogMyPatternTable() {}

    @Override
    public void alterYCIncidentsInfoTableSummaryColumn()throws SQLException{

    }

    @Override
    public void alterYcApplogMyPatternTable() throws SQLException {

    }
}
