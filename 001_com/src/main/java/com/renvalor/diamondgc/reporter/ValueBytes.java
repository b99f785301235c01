/*
 * Immutable result of BytesFormatter.extractValueBytes.
 */
package com.renvalor.diamondgc.reporter;

/**
 * A size as it was written: its number and its unit.
 */
public class ValueBytes {

    /**
     * The number exactly as matched, e.g. "1.5"; BytesFormatter.convertToKB parses it together
     * with its unit.
     */
    private final String value;
    private final BytesFormatter.Format format;

    public ValueBytes(String value, BytesFormatter.Format format) {
        this.value = value;
        this.format = format;
    }

    public String getValue() {
        return value;
    }

    public BytesFormatter.Format getFormat() {
        return format;
    }
}
