/*
 * Declares the steps of enterprise schema setup that EnterpriseDBCreater.createDB calls in a fixed
 * order, along with connection access and a config check, so that an implementation supplies the
 * SQL for its own database. Index creation takes the index name so that an implementation can
 * check whether the index exists before it runs the query.
 */
package com.renvalor.framework.connector;

import java.sql.Connection;
import java.sql.SQLException;

public interface IEnterpriseDBCreater {

    public Connection getConnection() throws ClassNotFoundException, SQLException;

    boolean isConfigPresent();

    void initCredentials();

    void createUserTable();

    void createSeatLicenseTrackerTable();

    void createYCAnalysisLimitTable();

    void createOrgTable();

    void createUserOrgTable();

    void createIdpGroupMapperTable();

    void createLicenseeOrgTable();

    void createLogErrorTable();

    void createYCIncidentsInfoTable();

    void createKeyValueTable();

    void alterYCIncidentsInfoTable();

    void createGCMetricsTables();

    void createRole();

    void insertRoles();

    void updateUserOrg();

    void createIndex(String indexName, String query);
    void createAppLogMyPatternTable();
    void alterYcApplogMyPatternTable() throws SQLException;
    void alterYCIncidentsInfoTableSummaryColumn() throws SQLException;
}
