package com.renvalor.framework.connector;

/**
 * The lock that the DB creators take while they start their pool monitor.
 */
public class JDBCConnector {
}
