/*
 * Immutable record of a GC log's time span and its optional jstat figures.
 */
package com.renvalor.diamondgc.entity;

/**
 * A GC log: the times of its first and last event in milliseconds, and the jstat numbers sent
 * with it (null when none were).
 */
public class GCLog {

    /**
     * Both times share one clock, so lastEventTime minus firstEventTime is the span
     * GCUtil.rawJVMDuration returns.
     */
    private final long firstEventTime;
    private final long lastEventTime;
    /**
     * Callers must check this for null before calling computeTotalGCTime on it.
     */
    private final JStatMetrics jstatMetrics;

    public GCLog(long firstEventTime, long lastEventTime, JStatMetrics jstatMetrics) {
        this.firstEventTime = firstEventTime;
        this.lastEventTime = lastEventTime;
        this.jstatMetrics = jstatMetrics;
    }

    public long getFirstEventTime() {
        return firstEventTime;
    }

    public long getLastEventTime() {
        return lastEventTime;
    }

    public JStatMetrics getJstatMetrics() {
        return jstatMetrics;
    }
}
