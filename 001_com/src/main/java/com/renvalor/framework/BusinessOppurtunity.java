/*
 * Pairs each improvement finding with its fixed note, rendered as HTML or as a log line.
 */
package com.renvalor.framework;

import javax.servlet.http.HttpServletRequest;

/**
 * A room for improvement that a report finds: the note shown under the finding and the line
 * logged when it is found.
 */
public enum BusinessOppurtunity {
    POOR_THROUGHPUT("Tuning the GC settings (heap size, generation sizes, GC algorithm) can bring GC time down, which improves response time and frees CPU for the application."),
    GC_THROUGHPUT_IMPROVEMENTS("GC throughput can be improved further by tuning the GC settings.");

    private final String note;

    BusinessOppurtunity(String note) {
        this.note = note;
    }

    /**
     * Wraps the note in a div of class business-opportunity.
     */
    public String widget(HttpServletRequest request) {
        return "<div class=\"business-opportunity\">" + note + "</div>";
    }

    /**
     * E.g. "Business opportunity found: POOR_THROUGHPUT".
     */
    public String logMessage() {
        return "Business opportunity found: " + name();
    }
}
