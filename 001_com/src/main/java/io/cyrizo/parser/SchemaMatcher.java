/*
 * Decides, by column count and timestamp, whether a parsed line opens a new record.
 */
package io.cyrizo.parser;

import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.LogMetaData;
import io.cyrizo.entity.MultiElementLogLine;

public class SchemaMatcher {

	/**
	 * A line starts a new record when it fills the header's columns and, where the header has a
	 * timestamp column, its timestamp was parsed.
	 */
	public static boolean lineantSchemaMatch(MultiElementLogLine logLine, final LogElementType[] headerElements, LogMetaData metaData) {
		// A line with fewer elements than the header has columns is not a new record; more
		// elements than the header are allowed.
		if (logLine.isEmpty() || logLine.getElements().size() < headerElements.length) {
			return false;
		}

		if (metaData.getTimeStampColumnIndex() != -1) {
			// With a timestamp column, a failed parse or a missing timestamp each reject the line,
			// so lines without a parsable time never open records.
			return !logLine.isTimeStampParsingFailed() && logLine.getTimeStamp() != null;
		}

		return true;
	}
}
