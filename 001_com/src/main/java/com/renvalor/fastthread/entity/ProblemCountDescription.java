/*
 * Carries the label that ProblemPrinter.addProblemCount places after the problem's number in its
 * heading.
 */
package com.renvalor.fastthread.entity;

/**
 * The text shown beside the number of a problem found in a report.
 */
public class ProblemCountDescription {
    private String description;

    public ProblemCountDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
