/*
 * Collects what parsing learns about one log. The column indices start at -1 and are set from the
 * header by TableViewParserHelper.buildMetaData; SchemaMatcher and highlightLogLine read them and
 * treat -1 as absent. The timestamp format string and its formatter are kept in step by a single
 * setter. The processed-line count only grows through the inc methods, while the statement total
 * and the duration are set by TableViewParserHelper's compute methods.
 */
package io.cyrizo.entity;

import java.time.Duration;
import java.time.format.DateTimeFormatter;

/**
 * What is known of a parsed log: the index of each column kind (-1 when the log has none), the
 * timestamp format, the count of processed lines, the total statements and the duration.
 */
public class LogMetaData {
	/**
	 * -1 means the log has no column of that kind; if the header holds a kind twice, buildMetaData
	 * writes the later index over the earlier one.
	 */
	private int timeStampColumnIndex = -1;
	private int logLevelColumnIndex = -1;
	private int classNameColumnIndex = -1;
	private int threadColumnIndex = -1;
	private int traceIdColumnIndex = -1;
	private int messageColumnIndex = -1;
	private String timeStampFormat;
	/**
	 * Derived from timeStampFormat and has no setter of its own, so the two change together.
	 */
	private DateTimeFormatter timeStampFormatter;
	private int processedLineCount;
	/**
	 * Written by TableViewParserHelper.computeTotalStatements as the sum of both record lists.
	 */
	private int totalStatements;
	/**
	 * Null until computeDuration finds at least one timestamped record.
	 */
	private Duration duration;

	public int getTimeStampColumnIndex() {
		return timeStampColumnIndex;
	}

	public void setTimeStampColumnIndex(int timeStampColumnIndex) {
		this.timeStampColumnIndex = timeStampColumnIndex;
	}

	public int getLogLevelColumnIndex() {
		return logLevelColumnIndex;
	}

	public void setLogLevelColumnIndex(int logLevelColumnIndex) {
		this.logLevelColumnIndex = logLevelColumnIndex;
	}

	public int getClassNameColumnIndex() {
		return classNameColumnIndex;
	}

	public void setClassNameColumnIndex(int classNameColumnIndex) {
		this.classNameColumnIndex = classNameColumnIndex;
	}

	public int getThreadColumnIndex() {
		return threadColumnIndex;
	}

	public void setThreadColumnIndex(int threadColumnIndex) {
		this.threadColumnIndex = threadColumnIndex;
	}

	public int getTraceIdColumnIndex() {
		return traceIdColumnIndex;
	}

	public void setTraceIdColumnIndex(int traceIdColumnIndex) {
		this.traceIdColumnIndex = traceIdColumnIndex;
	}

	public int getMessageColumnIndex() {
		return messageColumnIndex;
	}

	public void setMessageColumnIndex(int messageColumnIndex) {
		this.messageColumnIndex = messageColumnIndex;
	}

	public String getTimeStampFormat() {
		return timeStampFormat;
	}

	public void setTimeStampFormat(String timeStampFormat) {
		this.timeStampFormat = timeStampFormat;
		// Building the formatter here means it is made once per format, not once per line; a null
		// format clears both fields, and an invalid pattern makes ofPattern throw
		// IllegalArgumentException.
		this.timeStampFormatter = timeStampFormat == null ? null : DateTimeFormatter.ofPattern(timeStampFormat);
	}

	public DateTimeFormatter getTimeStampFormatter() {
		return timeStampFormatter;
	}

	public int getProcessedLineCount() {
		return processedLineCount;
	}

	/**
	 * Adds count and returns the new total.
	 */
	public int incProcessedLineCount(int count) {
		// Example: at a count of 10, adding 3 stores and returns 13; a negative count lowers the
		// total.
		processedLineCount += count;
		return processedLineCount;
	}

	public int incProcessedLineCount() {
		// Counts a single line.
		return incProcessedLineCount(1);
	}

	public int getTotalStatements() {
		return totalStatements;
	}

	public void setTotalStatements(int totalStatements) {
		this.totalStatements = totalStatements;
	}

	public Duration getDuration() {
		return duration;
	}

	public void setDuration(Duration duration) {
		this.duration = duration;
	}
}
