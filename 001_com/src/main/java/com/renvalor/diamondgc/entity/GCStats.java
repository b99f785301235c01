/*
 * Immutable pair of the pause statistics and the cumulative GC time for one log.
 */
package com.renvalor.diamondgc.entity;

/**
 * GC time of a log: the pause statistics and the cumulative GC time in seconds.
 */
public class GCStats {

    private final GCTimeStats pauseGCTimeStats;
    /**
     * Seconds, matching the units of GCTimeStats totals and JStatMetrics times, so they can be
     * compared directly.
     */
    private final double gcCumulativeTime;

    public GCStats(GCTimeStats pauseGCTimeStats, double gcCumulativeTime) {
        this.pauseGCTimeStats = pauseGCTimeStats;
        this.gcCumulativeTime = gcCumulativeTime;
    }

    public GCTimeStats getPauseGCTimeStats() {
        return pauseGCTimeStats;
    }

    public double getGcCumulativeTime() {
        return gcCumulativeTime;
    }
}
