/*
 * Lists the levels LogLevelDetective can name; ERROR and FATAL lead to the ERROR highlight, and
 * WARN to WARN.
 */
package io.cyrizo.entity;

public enum LogLevel {
	TRACE, DEBUG, INFO, WARN, ERROR, FATAL
}
