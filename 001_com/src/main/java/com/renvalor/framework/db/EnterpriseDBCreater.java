/*
 * Runs the shared schema setup for the local database, but only for the enterprise offering. init
 * loads credentials before any connection is needed, then createDB calls the table-creation and
 * alteration steps in a fixed order.
 */
package com.renvalor.framework.db;

import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class EnterpriseDBCreater implements IEnterpriseDBCreater {
    private static final Logger s_logger = LogManager.getLogger(EnterpriseDBCreater.class);

    protected void init() {
        initCredentials();

        createDB();
    }


    public void createDB() {
        try {
            // Order matters: the unique-constraint and summary-column steps alter
            // yc_incidents_info, so they run after the step that creates it. Any exception
            // reaching this method is logged, not rethrown.
            if (AppOffering.isEnterprise()) {
                s_logger.info("Local DB creation started.");
                createLogErrorTable();
                createYCIncidentsInfoTable();
                createKeyValueTable();
                alterYCIncidentsInfoTable();
                s_logger.info("Local DB created.");

                s_logger.info("Creating GC Metrics tables");
                createGCMetricsTables();

                alterYcIncidentsInfoTableSummaryColumn();
                s_logger.info("GC Metrics DB tables created.");
            } else {
                s_logger.info("Local DB will not be created!");
            }
        } catch (Exception e) {
            s_logger.error("Failed to create DB: "+ ExceptionUtil.getDetails(e));
        }
    }

}
