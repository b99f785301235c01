/*
 * Formats the current UTC time as a timestamp.
 */
package com.renvalor.ycrash.api;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class BundleUploadServlet {

    /**
     * Now, in UTC, as yyyy-MM-dd'T'HH-mm-ss.
     */
    public static String getTimeStamp() {
        // Hyphens stand in for colons in the time of day, in the same pattern that
        // M3MetricsReader's TIME parses.
        return ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss"));
    }
}
