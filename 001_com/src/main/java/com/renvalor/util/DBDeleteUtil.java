/*
 * Blocks deletes of a whole table unless a system property allows them.
 */
package com.renvalor.util;

/**
 * Guards the DAO methods that wipe a whole table, so a wipe never runs by chance: it is allowed
 * only when the system property allowDBDelete is "true".
 */
public class DBDeleteUtil {

    public static final String ALLOW_DB_DELETE_PROPERTY = "allowDBDelete";

    /**
     * Returns when deleting is allowed; otherwise throws IllegalStateException.
     */
    public static void canDelete() {
        // parseBoolean ignores case and gives false for null, so "TRUE" allows deleting, while an
        // unset or any other value throws before any row is touched.
        if (!Boolean.parseBoolean(System.getProperty(ALLOW_DB_DELETE_PROPERTY))) {
            throw new IllegalStateException("Deleting all rows is not allowed: set -D" + ALLOW_DB_DELETE_PROPERTY + "=true to allow it");
        }
    }
}
