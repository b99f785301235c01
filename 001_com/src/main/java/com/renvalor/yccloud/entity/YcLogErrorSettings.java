/*
 * Holds one stored log error rule as the DAO returns it: app name, match pattern, match criteria,
 * count and time window, each settable and readable.
 */
package com.renvalor.yccloud.entity;

/**
 * A row of the yc_log_error_settings table: one log error rule stored for an API key.
 */
public class YcLogErrorSettings {

    private String appName;
    private String matchPattern;
    private String matchCriteria;
    /**
     * Being an int, the count of a rule read from a row with no count holds 0.
     */
    private int count;
    /**
     * Kept as the text stored in time_window, which this class does not parse.
     */
    private String timeWindow;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getMatchPattern() {
        return matchPattern;
    }

    public void setMatchPattern(String matchPattern) {
        this.matchPattern = matchPattern;
    }

    public String getMatchCriteria() {
        return matchCriteria;
    }

    public void setMatchCriteria(String matchCriteria) {
        this.matchCriteria = matchCriteria;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getTimeWindow() {
        return timeWindow;
    }

    public void setTimeWindow(String timeWindow) {
        this.timeWindow = timeWindow;
    }
}
