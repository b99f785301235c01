/*
 * Carries the chart texts of one JVM's micro-metrics report from the code that builds them to the
 * page that shows them. All values are set once in the constructor and are only read through
 * getters. Each chart arrives as ready-made point text in the form buildJSON produces, while
 * gcMetrics keeps the raw creation-rate lines.
 */
package com.renvalor.ycrash.entity.m3;

import java.util.List;
import java.util.Map;

/**
 * The charts of one JVM's micro-metrics. Each *JSON text holds the chart's data points, comma
 * separated, and is empty when there are none. gcMetrics maps the JVM to its object creation rates
 * as "time=KB".
 */
public class M3ReportResponse {

    private final String gcThroughputJSON;
    private final String gcPauseTimeJSON;
    private final String gcCreationRateJSON;
    /**
     * The map is stored as passed and the getter returns that same map, so a change made through
     * it is seen by every holder.
     */
    private final Map<String, List<String>> gcMetrics;
    private final String tdJSON;
    private final String cpuJSON;
    private final String memoryJSON;

    public M3ReportResponse(String gcThroughputJSON, String gcPauseTimeJSON, String gcCreationRateJSON,
            Map<String, List<String>> gcMetrics, String tdJSON, String cpuJSON, String memoryJSON) {
        this.gcThroughputJSON = gcThroughputJSON;
        this.gcPauseTimeJSON = gcPauseTimeJSON;
        this.gcCreationRateJSON = gcCreationRateJSON;
        this.gcMetrics = gcMetrics;
        this.tdJSON = tdJSON;
        this.cpuJSON = cpuJSON;
        this.memoryJSON = memoryJSON;
    }

    public String getGCThroughputJSON() {
        return gcThroughputJSON;
    }

    public String getGCPauseTimeJSON() {
        return gcPauseTimeJSON;
    }

    public String getGCCreationRateJSON() {
        return gcCreationRateJSON;
    }

    public Map<String, List<String>> getGcMetrics() {
        return gcMetrics;
    }

    public String getTDJSON() {
        return tdJSON;
    }

    public String getCPUJSON() {
        return cpuJSON;
    }

    public String getMemoryJSON() {
        return memoryJSON;
    }
}
