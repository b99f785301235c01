/*
 * Lists the operations a local database backend provides: handing out connections, loading
 * credentials, and creating and altering the incident, log, key-value and metrics tables.
 */
package com.renvalor.framework.db;

import java.sql.Connection;
import java.sql.SQLException;

public interface IEnterpriseDBCreater {
    Connection getConnection() throws ClassNotFoundException, SQLException;

    void createLogErrorTable();

    void createYCIncidentsInfoTable();

    void createKeyValueTable();

    boolean isConfigPresent();

    void initCredentials();

    void alterYCIncidentsInfoTable();

    void createGCMetricsTables();

    void alterYcIncidentsInfoTableSummaryColumn() throws SQLException;
}
