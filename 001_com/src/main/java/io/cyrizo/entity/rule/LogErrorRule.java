/*
 * Describes one error rule: its match patterns and MatchCriteria, plus an optional count and time
 * window. Value equality over all four fields lets rules be compared and used as set or map keys.
 */
package io.cyrizo.entity.rule;

import io.cyrizo.search.MatchCriteria;

import java.util.List;
import java.util.Objects;

/**
 * One log error rule: the patterns to look for, how they match, and the count that must be
 * reached within the time window. Two rules with the same values are the same rule.
 */
public class LogErrorRule {

    private List<String> matchPatterns;
    private MatchCriteria matchCriteria;
    /**
     * Stays 0, and the time window stays null, when the two-argument constructor is used.
     */
    private int count;
    private String timeWindow;

    public LogErrorRule(List<String> matchPatterns, MatchCriteria matchCriteria) {
        this.matchPatterns = matchPatterns;
        this.matchCriteria = matchCriteria;
    }

    public LogErrorRule(List<String> matchPatterns, MatchCriteria matchCriteria, int count, String timeWindow) {
        // Delegates to the two-argument constructor so patterns and criteria are assigned in one
        // place.
        this(matchPatterns, matchCriteria);
        this.count = count;
        this.timeWindow = timeWindow;
    }

    public List<String> getMatchPatterns() {
        return matchPatterns;
    }

    public MatchCriteria getMatchCriteria() {
        return matchCriteria;
    }

    public int getCount() {
        return count;
    }

    public String getTimeWindow() {
        return timeWindow;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also rejects null and lets a subclass with equal fields equal a LogErrorRule.
        if (!(o instanceof LogErrorRule)) {
            return false;
        }
        LogErrorRule other = (LogErrorRule) o;
        // matchCriteria is an enum, so == compares it. List equality depends on order, so patterns
        // [a, b] and [b, a] make different rules, and timeWindow is compared as exact text.
        return count == other.count
                && Objects.equals(matchPatterns, other.matchPatterns)
                && matchCriteria == other.matchCriteria
                && Objects.equals(timeWindow, other.timeWindow);
    }

    @Override
    public int hashCode() {
        return Objects.hash(matchPatterns, matchCriteria, count, timeWindow);
    }
}
