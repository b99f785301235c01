/*
 * Converts text to and from Base64 over its UTF-8 bytes, so any characters survive a round trip.
 */
package com.renvalor.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 of URL parameters.
 */
public class CodecUtil {

    public static String base64Encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String base64Decode(String encoded) {
        // Input that is not valid Base64 makes decode throw IllegalArgumentException, which
        // reaches the caller.
        return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
    }
}
