/*
 * Builds the labels that ProblemPrinter.addProblemCount places in the numbered problem headings of
 * the thread reports.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;

/**
 * The descriptions of the problems the thread reports number.
 */
public class PCDescriptionFactory {

    /**
     * Threads that are blocked in this dump and were not in the one before.
     */
    public static ProblemCountDescription buildAdditiveDesc(ProblemPrinter pc) {
        // Returns the same text on every call.
        return new ProblemCountDescription("Threads that started to block since the previous dump");
    }
}
