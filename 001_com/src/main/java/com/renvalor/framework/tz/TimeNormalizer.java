/*
 * Converts UTC timestamp text to local time text.
 */
package com.renvalor.framework.tz;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class TimeNormalizer {

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * "yyyy-MM-dd HH:mm:ss" in UTC to the same form in the time zone, e.g. "2024-01-01 10:00:00"
     * in Asia/Kolkata gives "2024-01-01 15:30:00".
     */
    public static String convertToLocalTime(String utcTime, String timezone) {
        // Daylight saving follows the zone's rules: "2024-07-01 12:00:00" in America/New_York
        // gives "2024-07-01 08:00:00". Bad text or an unknown zone id throws.
        return LocalDateTime.parse(utcTime, DATE_TIME).atOffset(ZoneOffset.UTC)
                .atZoneSameInstant(ZoneId.of(timezone)).format(DATE_TIME);
    }
}
