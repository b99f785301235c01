/*
 * Formats a Throwable as text for log messages, either in full or as one line.
 */
package com.renvalor.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

    /**
     * The exception with its whole stack trace, for the log.
     */
    public static String getDetails(Throwable throwable) {
        StringWriter writer = new StringWriter();
        // printStackTrace also writes the causes and suppressed exceptions, so the text can run to
        // many lines.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * The exception's class and message alone.
     */
    public static String getBriefDetails(Throwable throwable) {
        // toString gives the class name, followed by ": message" only when the message is not
        // null.
        return throwable.toString();
    }
}
