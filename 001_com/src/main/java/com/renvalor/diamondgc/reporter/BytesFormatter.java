/*
 * Parses size strings into a number and a unit and converts them to kilobytes, with every unit a
 * power of 1024 bytes.
 */
package com.renvalor.diamondgc.reporter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BytesFormatter {

    /**
     * Units of size, each with its number of bytes.
     */
    public enum Format {
        b(1L), KB(1024L), MB(1024L * 1024), GB(1024L * 1024 * 1024), TB(1024L * 1024 * 1024 * 1024);

        private final long bytes;

        Format(long bytes) {
            this.bytes = bytes;
        }

        public long getBytes() {
            return bytes;
        }
    }

    /**
     * Matches a non-negative decimal number and a letters-only unit, with optional spaces. Text
     * without a unit, such as "1024", or with a sign does not match.
     */
    private static final Pattern VALUE_UNIT = Pattern.compile("^\\s*([0-9]+(?:\\.[0-9]+)?)\\s*([a-zA-Z]+)\\s*$");

    /**
     * Splits a size such as "11236KB" or "1.5M" into its number and unit; null when it has no
     * unit that is known.
     */
    public static ValueBytes extractValueBytes(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = VALUE_UNIT.matcher(text);
        if (!matcher.matches()) {
            return null;
        }
        // Units compare case-insensitively by full name, by first letter, or as BYTES for b. b is
        // tried first, so "B" means bytes and "Mb" means MB.
        String unit = matcher.group(2).toUpperCase();
        for (Format format : Format.values()) {
            String name = format.name().toUpperCase();
            if (unit.equals(name) || unit.equals(name.substring(0, 1)) || (format == Format.b && unit.equals("BYTES"))) {
                return new ValueBytes(matcher.group(1), format);
            }
        }
        return null;
    }

    /**
     * The size in KB of a number given in the unit.
     */
    public static float convertToKB(String value, Format format) {
        // E.g. "1.5" in MB gives 1.5 × 1048576 / 1024 = 1536.
        return (float) (Double.parseDouble(value.trim()) * format.getBytes() / Format.KB.getBytes());
    }
}
