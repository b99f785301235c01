/*
 * Recreates the named database empty and writes its URL and credentials as a properties XML under
 * configDir. It then sets the configDir system property to that folder.
 */
package com.renvalor.framework.connector;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

/**
 * Gives a test class its own empty database on the PostgreSQL that .ci/run keeps running, and
 * writes the connector-postgres.xml that points PostgresDBCreator at it.
 */
public final class TestPostgres {

    public static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";

    private TestPostgres() {
    }

    public static void useFreshDatabase(String name, Path configDir) throws Exception {
        try (Connection connection = DriverManager.getConnection(SERVER + "postgres", "postgres", "");
             Statement statement = connection.createStatement()) {
            // FORCE ends other sessions on the database so the drop is not blocked by them. name
            // is spliced into the SQL, so it must be a plain unquoted identifier.
            statement.executeUpdate("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
            statement.executeUpdate("CREATE DATABASE " + name);
        }
        Properties properties = new Properties();
        properties.setProperty(PostgresDBCreator.SQL_URL, SERVER + name);
        properties.setProperty(PostgresDBCreator.SQL_USER, "postgres");
        properties.setProperty(PostgresDBCreator.SQL_PASSWORD, "");
        Files.createDirectories(configDir);
        try (OutputStream out = Files.newOutputStream(configDir.resolve(PostgresDBCreator.CONNECTOR_PROPERTIES_LOCATION))) {
            properties.storeToXML(out, null);
        }
        // This is set only after the file exists, so anything reading configDir finds the config.
        System.setProperty("configDir", configDir.toString());
    }
}
