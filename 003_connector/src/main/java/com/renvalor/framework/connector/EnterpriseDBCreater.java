/*
 * Creates the enterprise database schema once per JVM: init loads credentials and runs createDB,
 * and a static flag stops it running again until reset clears it. createDB calls the steps a
 * subclass implements in a fixed order. The enterprise tables and indexes are created only when
 * AppOffering.isEnterprise() holds, and the GC metrics tables are created for every offering.
 */
package com.renvalor.framework.connector;

import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class EnterpriseDBCreater implements IEnterpriseDBCreater {

    private static final Logger s_logger = LogManager.getLogger( EnterpriseDBCreater.class );
    /**
     * Static, so one flag is shared by every subclass and instance. It is set before setup runs,
     * so a setup that fails partway is not retried by a later init.
     */
    private static boolean isDBInitialized = Boolean.FALSE;

    protected final static String CHECK_INDEX_QUERY =  "SELECT COUNT(*) FROM INFORMATION_SCHEMA.INDEXES WHERE INDEX_NAME = ?";
    private static final String INDEX_USER_ORG_USER_ID_ORG_ID = "idx_user_org_user_id_org_id";
    private static final String INDEX_USER_ORG_USER_ID_ORG_ID_QUERY = "CREATE INDEX " + INDEX_USER_ORG_USER_ID_ORG_ID + " ON user_org(user_id, org_id)";
    private static final String INDEX_USER_EE_USER_ID = "idx_user_ee_user_id";
    private static final String INDEX_USER_EE_USER_ID_QUERY = "CREATE INDEX " + INDEX_USER_EE_USER_ID + " ON user_ee(user_id)";

    protected void init(){
        s_logger.info("Is enterprise DB initialized - " + isDBInitialized);
        if( !isDBInitialized ) {
            isDBInitialized = Boolean.TRUE;
            initCredentials();
            createDB();
        }
    }

    public static void reset() {
        isDBInitialized = Boolean.FALSE;
    }

    /**
     * Order matters here: role is created and filled before updateUserOrg looks up role ids, and
     * the tables exist before the indexes on user_ee and user_org are made. An exception that
     * escapes any step skips every later step, the GC metrics tables included, and is only logged.
     */
    public void createDB() {
        try{
            // Enterprise specific
            if(AppOffering.isEnterprise()) {
                s_logger.info("Local DB creation started.");

                createUserTable();
                createYCAnalysisLimitTable();
                createSeatLicenseTrackerTable();
                createOrgTable();
                createUserOrgTable();
                createIdpGroupMapperTable();
                createLicenseeOrgTable();
                createLogErrorTable();
                createYCIncidentsInfoTable();
                createKeyValueTable();
                alterYCIncidentsInfoTable();
                createRole();
                insertRoles();
                updateUserOrg();
                createAppLogMyPatternTable();
                alterYcApplogMyPatternTable();
                alterYCIncidentsInfoTableSummaryColumn();

                s_logger.info("Local DB created.");
                s_logger.info("Creating index");

                createIndex(INDEX_USER_EE_USER_ID, INDEX_USER_EE_USER_ID_QUERY);
                createIndex(INDEX_USER_ORG_USER_ID_ORG_ID, INDEX_USER_ORG_USER_ID_ORG_ID_QUERY);

                s_logger.info("Created index");
            }

            createGCMetricsTables();
        }
        catch(Exception e){
            s_logger.error("Failed to create DB: " + ExceptionUtil.getDetails(e));
        }
    }
}
