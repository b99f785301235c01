/*
 * The two levels a report finding can carry.
 */
package com.renvalor.framework.entity;

/**
 * How serious a finding of a report is.
 */
public enum Severity {
    DANGER, WARNING
}
