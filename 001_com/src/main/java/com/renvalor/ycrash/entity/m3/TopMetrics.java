/*
 * Holds one top_metrics row as M3MetricsReader.getThroughPutByAppNew reads it, with every field
 * fixed at construction.
 */
package com.renvalor.ycrash.entity.m3;

import java.sql.Timestamp;

/**
 * A row of top_metrics: one JVM's CPU and memory at a time (UTC).
 */
public class TopMetrics {

    private final String id;
    private final String host;
    private final int processId;
    private final String app;
    private final Timestamp timeStamp;
    /**
     * The stored timezone_id text, kept next to the UTC timeStamp.
     */
    private final String timezoneId;
    private final String osType;
    /**
     * cpu and memory are boxed Doubles, so a row with a missing reading keeps null instead of 0.0.
     */
    private final Double cpu;
    private final Double memory;

    public TopMetrics(String id, String host, int processId, String app, Timestamp timeStamp, String timezoneId,
            String osType, Double cpu, Double memory) {
        this.id = id;
        this.host = host;
        this.processId = processId;
        this.app = app;
        this.timeStamp = timeStamp;
        this.timezoneId = timezoneId;
        this.osType = osType;
        this.cpu = cpu;
        this.memory = memory;
    }
}
