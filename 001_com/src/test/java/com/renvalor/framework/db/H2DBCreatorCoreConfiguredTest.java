/*
 * Writes a connector properties file with a custom H2 URL into a temporary config directory, then
 * checks that H2DBCreatorCore reads it. With no offering set, the log_error table is not expected
 * to exist. After the offering becomes enterprise and the singleton is rebuilt through reset, that
 * table is expected to exist at the configured location.
 */
package com.renvalor.framework.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class H2DBCreatorCoreConfiguredTest {

    @TempDir
    static Path configDir;

    /**
     * Asks the JDBC metadata for a table of exactly this name; DATABASE_TO_UPPER=false in the URL
     * keeps lowercase names, so "log_error" matches as written.
     */
    static boolean hasTable(H2DBCreatorCore creator, String table) throws Exception {
        try (Connection connection = creator.getConnection();
             ResultSet tables = connection.getMetaData().getTables(null, null, table, null)) {
            return tables.next();
        }
    }

    @Test
    void createsTablesOnlyUnderEnterpriseAtTheConfiguredUrl() throws Exception {
        Properties properties = new Properties();
        properties.setProperty(H2DBCreatorCore.H2_URL, "jdbc:h2:" + configDir.resolve("custom-db") + ";DATABASE_TO_UPPER=false");
        properties.setProperty(H2DBCreatorCore.H2_USER, "sa");
        properties.setProperty(H2DBCreatorCore.H2_PASSWORD, "sa");
        try (OutputStream out = Files.newOutputStream(configDir.resolve(H2DBCreatorCore.CONNECTOR_PROPERTIES_LOCATION))) {
            properties.storeToXML(out, null);
        }
        // configDir must name the temporary directory before the first getInstance call, because
        // that call is where the configuration is expected to be read.
        System.setProperty("configDir", configDir.toString());
        System.clearProperty("appOffering");

        H2DBCreatorCore creator = H2DBCreatorCore.getInstance();
        assertTrue(creator.isConfigPresent());
        assertEquals(false, hasTable(creator, "log_error"));

        System.setProperty("appOffering", "enterprise");
        // reset is called so that the next getInstance builds a new instance under the enterprise
        // offering instead of returning the earlier one.
        H2DBCreatorCore.reset();
        creator = H2DBCreatorCore.getInstance();
        assertTrue(hasTable(creator, "log_error"));
        // H2 stores a file database as name plus .mv.db, so this file proves the configured path
        // was used.
        assertTrue(Files.exists(configDir.resolve("custom-db.mv.db")));
    }
}
