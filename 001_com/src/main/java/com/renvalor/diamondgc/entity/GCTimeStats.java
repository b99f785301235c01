/*
 * Immutable count-and-duration pair, used both for GC pauses and for allocation stalls.
 */
package com.renvalor.diamondgc.entity;

/**
 * How many times an event (a GC pause, an allocation stall) occurred and their total time in
 * seconds.
 */
public class GCTimeStats {

    private final long count;
    /**
     * The total across all count occurrences, not an average; divide by count for the mean when
     * count is above zero.
     */
    private final double totalTime;

    public GCTimeStats(long count, double totalTime) {
        this.count = count;
        this.totalTime = totalTime;
    }

    public long getCount() {
        return count;
    }

    public double getTotalTime() {
        return totalTime;
    }
}
