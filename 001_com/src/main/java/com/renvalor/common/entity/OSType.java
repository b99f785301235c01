/*
 * Names the five operating systems a monitored JVM may report.
 */
package com.renvalor.common.entity;

/**
 * The operating system a monitored JVM runs on, as stored with its metrics.
 */
public enum OSType {
    LINUX, WINDOWS, MAC, SOLARIS, AIX
}
