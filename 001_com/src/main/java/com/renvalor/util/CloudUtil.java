/*
 * Pulls the team name out of an org name that is stored with an account prefix.
 */
package com.renvalor.util;

/**
 * An org name is stored as "<account>:<team name>"; a stored name without ':' is the team name
 * itself.
 */
public class CloudUtil {

    public static final String ORG_NAME_SEPARATOR = ":";

    /**
     * The team's name within a stored org name: the text after the first ':'. Null gives null.
     * Example: "acme:Super Admins" gives "Super Admins".
     */
    public static String getOrgName(String storedName) {
        if (storedName == null) {
            return null;
        }
        int separator = storedName.indexOf(ORG_NAME_SEPARATOR);
        // Only the first ':' splits, so "a:b:c" gives "b:c", and "acme:" gives an empty string.
        return separator < 0 ? storedName : storedName.substring(separator + ORG_NAME_SEPARATOR.length());
    }
}
