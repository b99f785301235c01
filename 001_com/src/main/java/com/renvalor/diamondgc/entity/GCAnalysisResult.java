/*
 * Holds a GC log together with the heap statistics computed from it, both fixed at construction
 * with no null checks.
 */
package com.renvalor.diamondgc.entity;

/**
 * The analysis of a GC log: the log and the heap statistics found in it.
 */
public class GCAnalysisResult {

    private final JVMHeapStats jvmHeapStats;
    private final GCLog gcLog;

    public GCAnalysisResult(JVMHeapStats jvmHeapStats, GCLog gcLog) {
        this.jvmHeapStats = jvmHeapStats;
        this.gcLog = gcLog;
    }

    public JVMHeapStats getJVMHeapStats() {
        return jvmHeapStats;
    }

    public GCLog getGcLog() {
        return gcLog;
    }
}
