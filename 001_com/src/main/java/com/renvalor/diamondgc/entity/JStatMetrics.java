/*
 * Holds the two jstat GC time figures and sums them on request.
 */
package com.renvalor.diamondgc.entity;

/**
 * GC times reported by jstat, in seconds: young GC time (YGCT) and full GC time (FGCT).
 */
public class JStatMetrics {

    private final double youngGCTime;
    private final double fullGCTime;

    public JStatMetrics(double youngGCTime, double fullGCTime) {
        this.youngGCTime = youngGCTime;
        this.fullGCTime = fullGCTime;
    }

    /**
     * E.g. 1.2 s young plus 0.3 s full gives 1.5 s.
     */
    public double computeTotalGCTime() {
        return youngGCTime + fullGCTime;
    }
}
