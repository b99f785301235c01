/*
 * Static steps run on a CyriZo while a log is parsed into its table view. buildMetaData has to run
 * after the header element types are set and before lines are matched or highlighted, since
 * SchemaMatcher and highlightLogLine read the column indices it fills. highlightLogLine counts
 * each new record and marks it by level; messageHighlight marks the latest record when a
 * continuation line shows an exception. computeTotalStatements and computeDuration summarize the
 * records collected. The per-line steps log their failures rather than throwing, so one bad line
 * does not stop parsing.
 */
package io.cyrizo.parser;

import com.renvalor.util.ExceptionUtil;

import io.cyrizo.detective.LogLevelDetective;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.Highlight;
import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.LogLevel;
import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.LogMetaData;
import io.cyrizo.entity.MultiElementLogLine;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TableViewParserHelper {

	private static final Logger s_logger = LogManager.getLogger(TableViewParserHelper.class);

	// A name ending in Exception or Error, such as "java.lang.IllegalStateException: boom"
	private static final Pattern EXCEPTION_PATTERN = Pattern.compile("[\\w$]+(Exception|Error)(:|\\s|$)");

	/**
	 * Sets the column index of each kind from the header's element types.
	 */
	public static void buildMetaData(CyriZo cyriZo) {
		try {
			final LogMetaData metaData = cyriZo.getMetaData();
			final LogElementType[] headerElements = cyriZo.getTableHeaderElements();
			// A null header throws NullPointerException, which the catch logs, leaving every index
			// at its earlier value.
			for (int index = 0; index < headerElements.length; index++) {
				// Later indices overwrite earlier ones, so for a kind that appears twice the last
				// column wins.
				switch (headerElements[index]) {
					case TIMESTAMP: metaData.setTimeStampColumnIndex(index); break;
					case LOG_LEVEL: metaData.setLogLevelColumnIndex(index); break;
					case CLASS_NAME: metaData.setClassNameColumnIndex(index); break;
					case THREAD_NAME: metaData.setThreadColumnIndex(index); break;
					case TRACE_ID: metaData.setTraceIdColumnIndex(index); break;
					case MESSAGE: metaData.setMessageColumnIndex(index); break;
					default: break;
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed in buildMetaData: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Counts the new record and marks it by its log level.
	 */
	public static void highlightLogLine(final String rawLogLine, MultiElementLogLine meLogLine, CyriZo cyriZo) {
		try {
			// The record is counted before any level check, so it counts even when it has no level
			// column or its level text is unknown.
			meLogLine.incProcessedLines(cyriZo);

			final int logLevelIndex = cyriZo.getMetaData().getLogLevelColumnIndex();
			// A record shorter than the header has no level column, so it stays unmarked rather
			// than throwing.
			if (logLevelIndex == -1 || meLogLine.getElements().size() <= logLevelIndex) {
				return;
			}

			// Unknown text sets a null level, replacing any earlier one.
			final LogLevel logLevel = LogLevelDetective.doDetect(meLogLine.getElements().get(logLevelIndex).getContent());
			meLogLine.setLogLevel(logLevel);
			// TRACE, DEBUG, INFO and null leave any existing highlight untouched; nothing here
			// clears one.
			if (logLevel == LogLevel.ERROR || logLevel == LogLevel.FATAL) {
				meLogLine.setHighlight(Highlight.ERROR);
			} else if (logLevel == LogLevel.WARN) {
				meLogLine.setHighlight(Highlight.WARN);
			}
		} catch (Exception e) {
			s_logger.error("Failed to highlight: " + rawLogLine + ", " + ExceptionUtil.getBriefDetails(e));
		}
	}

	/**
	 * A continuation line that shows an exception marks the record it was attached to: the last
	 * table view record (meLogLine is the continuation line itself unless it is the placeholder
	 * record, which is then the last record too).
	 */
	public static void messageHighlight(LogLineElement lastElement, final String rawLogLine, MultiElementLogLine meLogLine, CyriZo cyriZo) {
		try {
			// lastElement and meLogLine are not read; only the raw line and the record list decide
			// the outcome.
			if (!EXCEPTION_PATTERN.matcher(rawLogLine).find()) {
				return;
			}

			final List<MultiElementLogLine> records = cyriZo.getTableViewRecords();
			// The last record in the list is marked, not meLogLine. With an empty list, get(-1)
			// throws IndexOutOfBoundsException, which is logged and otherwise ignored.
			records.get(records.size() - 1).setHighlight(Highlight.ERROR);
		} catch (Exception e) {
			s_logger.error("Failed in messageHighlight: " + rawLogLine + ", " + ExceptionUtil.getBriefDetails(e));
		}
	}

	public static void computeTotalStatements(CyriZo cyriZo) {
		// Example: 120 table view records and 5 list view records give 125.
		cyriZo.getMetaData().setTotalStatements(cyriZo.getTableViewRecords().size() + cyriZo.getListViewRecords().size());
	}

	/**
	 * From the first record's timestamp to the last one's; records without one are passed over.
	 */
	public static void computeDuration(CyriZo cyriZo) {
		LocalDateTime first = null;
		LocalDateTime last = null;
		// Uses list order, not the earliest and latest times: first is the first record with a
		// timestamp, last is the final one.
		for (MultiElementLogLine logLine : cyriZo.getTableViewRecords()) {
			if (logLine.getTimeStamp() != null) {
				if (first == null) {
					first = logLine.getTimeStamp();
				}
				last = logLine.getTimeStamp();
			}
		}

		if (first != null) {
			// Example: stamps of 10:00:00, none, then 10:05:00 give five minutes. One timestamped
			// record gives zero, and times that run backwards give a negative duration. With no
			// timestamp at all, the duration stays unchanged.
			cyriZo.getMetaData().setDuration(Duration.between(first, last));
		}
	}
}
