/*
 * Names the storage.xml settings file and its keys, and reads the file through FileUtil.
 */
package com.renvalor.util;

import java.util.Properties;

/**
 * The remote storage (S3) settings: storage.xml in the configuration folder, a
 * java.util.Properties XML file with the keys below. ENDPOINT is optional; when it is set, the
 * bucket is reached at that address, path-style, instead of at AWS.
 */
public class StorageConfigurations {

    public static final String STORAGE_XML = "storage.xml";
    public static final String BUCKET_NAME = "BUCKET_NAME";
    public static final String REGION = "REGION";
    public static final String ACCESS_KEY = "ACCESS_KEY";
    public static final String SECRET_KEY = "SECRET_KEY";
    public static final String ENDPOINT = "ENDPOINT";

    public static Properties properties() {
        // The file is read and parsed again on each call, and the result is null when the file is
        // absent or unreadable.
        return FileUtil.loadProperties(STORAGE_XML);
    }

    public static boolean isStorageConfigured() {
        return properties() != null;
    }

    public static String bucketName() {
        // Requires isStorageConfigured to be true first, since properties() is null when the file
        // is missing.
        return properties().getProperty(BUCKET_NAME);
    }
}
