/*
 * Escapes text for HTML using Apache Commons Text.
 */
package com.renvalor.util;

import org.apache.commons.text.StringEscapeUtils;

public class SecurityUtil {

    /**
     * HTML-escapes text, so it can be placed in a page as content.
     */
    public static String forHtmlContent(String text) {
        // Null passes through as null rather than becoming an empty string.
        return text == null ? null : StringEscapeUtils.escapeHtml4(text);
    }
}
