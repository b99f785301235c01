/*
 * Finds and reads files in the configuration and upload folders that system properties name.
 * configFile resolves a name against the configuration folder on every call, so a changed
 * configDir takes effect on the next call; exists, loadProperties and loadPropertiesBF all go
 * through it. The readers never throw on failure: they log and return null, which
 * StorageConfigurations and LoadJsonFile take as "not configured".
 */
package com.renvalor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Settings files are looked up in the configuration folder that the system property configDir
 * names (default: the folder "config" in the working directory). Uploads go to the folder that
 * the system property uploadDir names (default: the folder "upload" in the working directory).
 */
public class FileUtil {

    private static final Logger s_logger = LogManager.getLogger(FileUtil.class);

    public static final String CONFIG_DIR_PROPERTY = "configDir";
    public static final String UPLOAD_DIR_PROPERTY = "uploadDir";

    public static String getUploadDirAbsFilePath() {
        // A relative folder is resolved against the working directory, so the path returned is
        // absolute and StoreMan can build org folders under it.
        return new File(System.getProperty(UPLOAD_DIR_PROPERTY, "upload")).getAbsolutePath();
    }

    private static File configFile(String fileName) {
        return new File(System.getProperty(CONFIG_DIR_PROPERTY, "config"), fileName);
    }

    public static boolean exists(String fileName) {
        // isFile is false both for a missing path and for a folder, so a folder with the settings
        // name counts as absent.
        return configFile(fileName).isFile();
    }

    /**
     * A java.util.Properties XML file from the configuration folder; null when it is absent or
     * unreadable.
     */
    public static Properties loadProperties(String fileName) {
        // Checking first lets a missing file return null quietly, with no error in the log.
        if (!exists(fileName)) {
            return null;
        }
        try (InputStream inputStream = new FileInputStream(configFile(fileName))) {
            Properties properties = new Properties();
            properties.loadFromXML(inputStream);
            return properties;
        } catch (Exception e) {
            // Catching Exception covers malformed XML as well as I/O errors, and both are logged
            // with the full stack trace.
            s_logger.error("Failed to load " + fileName + ": " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * The whole text of a file in the configuration folder; null when it is absent or unreadable.
     */
    public static String loadPropertiesBF(String fileName) {
        if (!exists(fileName)) {
            return null;
        }
        try {
            return Files.readString(configFile(fileName).toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Unlike loadProperties, only I/O errors are caught here, and the log gets the
            // one-line text.
            s_logger.error("Failed to read " + fileName + ": " + ExceptionUtil.getBriefDetails(e));
            return null;
        }
    }

    /**
     * The lines of the file at the path; null when it cannot be read.
     */
    public static List<String> readFileContents(String path) {
        try {
            // The path is used as given and is not resolved against the configuration folder, so a
            // relative path is taken from the working directory.
            return Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            s_logger.error("Failed to read " + path + ": " + ExceptionUtil.getBriefDetails(e));
            return null;
        }
    }
}
