/*
 * Immutable holder of a heap's GC statistics and its allocation-stall statistics; GCAnalysisResult
 * carries it alongside the log it came from.
 */
package com.renvalor.diamondgc.entity;

/**
 * Statistics of the JVM heap found in a GC log: its GC time and its allocation stalls.
 */
public class JVMHeapStats {

    private final GCStats gcStats;
    private final GCTimeStats allocationStallStats;

    public JVMHeapStats(GCStats gcStats, GCTimeStats allocationStallStats) {
        this.gcStats = gcStats;
        this.allocationStallStats = allocationStallStats;
    }

    public GCStats getGCStats() {
        return gcStats;
    }

    public GCTimeStats getAllocationStallStats() {
        return allocationStallStats;
    }
}
