/*
 * Lists the column kinds; TableViewParserHelper.buildMetaData maps each one to a column index in
 * LogMetaData.
 */
package io.cyrizo.entity;

/**
 * The kind of a column in a delimited log.
 */
public enum LogElementType {
	TIMESTAMP, LOG_LEVEL, CLASS_NAME, THREAD_NAME, TRACE_ID, MESSAGE
}
