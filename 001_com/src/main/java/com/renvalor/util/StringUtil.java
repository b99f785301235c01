/*
 * A string check that the utilities here share.
 */
package com.renvalor.util;

public class StringUtil {

    /**
     * True for a string that holds something other than white space.
     */
    public static boolean isValid(String value) {
        // trim removes spaces and control characters, so "  " and "\t" are not valid.
        return value != null && !value.trim().isEmpty();
    }
}
