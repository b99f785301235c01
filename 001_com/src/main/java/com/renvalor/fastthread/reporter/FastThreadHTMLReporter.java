/*
 * Supplies the HTML line break that the thread reports use.
 */
package com.renvalor.fastthread.reporter;

/**
 * HTML pieces of the thread dump reports.
 */
public class FastThreadHTMLReporter {

    public static String newLine() {
        return "<br/>";
    }
}
