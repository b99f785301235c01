/*
 * The two ways a rule's patterns are matched; stored rows name a constant, so renaming one makes
 * those rows unreadable as this enum.
 */
package io.cyrizo.search;

/**
 * How a log error rule's patterns are matched. A stored settings row names one of these by its
 * constant name.
 */
public enum MatchCriteria {
    LOG_ERROR_SEARCH,
    NONE
}
