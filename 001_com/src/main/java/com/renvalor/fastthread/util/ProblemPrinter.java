/*
 * Keeps a per-instance counter that numbers problem headings, and formats the pc query parameter.
 */
package com.renvalor.fastthread.util;

import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.util.StringUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Numbers the problems a report shows, in the order they are added. The number travels to the
 * pages a problem links to as the "pc" URL parameter.
 */
public class ProblemPrinter {
    private int problemCounter;

    public static String pcParam(Integer pc) {
        // Null gives an empty string, so the result can be appended to any URL.
        return pc == null ? "" : "&pc=" + pc;
    }

    public static String pcParam(String pc) {
        // The value is URL-encoded as UTF-8, e.g. "a b" gives "&pc=a+b".
        return StringUtil.isValid(pc) ? "&pc=" + URLEncoder.encode(pc, StandardCharsets.UTF_8) : "";
    }

    /**
     * Gives the next number to a problem and returns its heading.
     */
    public String addProblemCount(ProblemCountDescription description) {
        // Incremented first, so numbering starts at 1 and heading ids run pc-1, pc-2.
        problemCounter++;
        return "<div class=\"problem-count\" id=\"pc-" + problemCounter + "\"><span class=\"problem-counter\">" + problemCounter + "</span> "
                + description.getDescription() + "</div>";
    }

    public Integer getProblemCounter() {
        return problemCounter;
    }
}
