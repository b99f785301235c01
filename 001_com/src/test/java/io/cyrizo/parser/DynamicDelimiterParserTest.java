/*
 * Checks how DynamicDelimiterParser splits log lines into MultiElementLogLine records in a CyriZo,
 * one element per DynamicDelimiterElementType, each element running to its delimiter. A line whose
 * timestamp parses starts a record. Any other line joins the additional statements of the message
 * element of the record before it, or of a placeholder record when none exists yet. The parser
 * also fills the CyriZo metadata: lines processed, record count and the span between the first and
 * last timestamps.
 */
package io.cyrizo.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.cyrizo.entity.ComboDynamicDelimiter;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.DynamicDelimiterElementType;
import io.cyrizo.entity.Highlight;
import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.LogLevel;
import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.MultiElementLogLine;
import io.cyrizo.entity.SingleDynamicDelimiter;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

class DynamicDelimiterParserTest {

	// "2024-01-15 10:00:00,123 INFO  [main] com.example.App - Started"
	static final List<DynamicDelimiterElementType> DELIMITERS = List.of(
			new DynamicDelimiterElementType(SingleDynamicDelimiter.TWO_SPACES, LogElementType.TIMESTAMP, "yyyy-MM-dd HH:mm:ss,SSS"),
			new DynamicDelimiterElementType(SingleDynamicDelimiter.CONSECUTIVE_SPACES, LogElementType.LOG_LEVEL, null),
			new DynamicDelimiterElementType(new ComboDynamicDelimiter(SingleDynamicDelimiter.SQUARE_BRACKET_END, SingleDynamicDelimiter.ONE_SPACE), LogElementType.THREAD_NAME, null),
			new DynamicDelimiterElementType(SingleDynamicDelimiter.CONSECUTIVE_SPACES, LogElementType.CLASS_NAME, null),
			new DynamicDelimiterElementType(SingleDynamicDelimiter.EOL, LogElementType.MESSAGE, null));

	@Test
	void parsesRecordsAndAttachesContinuationLines() {
		// A header before any record, an exception with a stack line, a line whose month 13 does
		// not parse and so counts as a continuation, then a second record.
		List<String> log = List.of(
				"--- log start ---",
				"2024-01-15 10:00:00,123 INFO  [main] com.example.App - Started",
				"java.lang.IllegalStateException: boom",
				"\tat com.example.App.run(App.java:42)",
				"2024-13-45 10:00:01,000 INFO  [main] com.example.App - bad timestamp",
				"2024-01-15 10:00:02,456 ERROR [http-nio-8080-exec-1] com.example.OrderService - Order failed");
		CyriZo cyriZo = new CyriZo();
		DynamicDelimiterParser parser = new DynamicDelimiterParser(DELIMITERS, cyriZo);
		parser.parse(log);

		List<MultiElementLogLine> records = cyriZo.getTableViewRecords();
		// The placeholder record plus the two records whose timestamps parse.
		assertEquals(3, records.size());
		// a continuation before any record gets a placeholder record
		assertEquals(List.of("--- log start ---"), records.get(0).getLastElement().getAdditionalStatements());

		MultiElementLogLine started = records.get(1);
		assertEquals(LocalDateTime.of(2024, 1, 15, 10, 0, 0, 123_000_000), started.getTimeStamp());
		assertEquals("- Started", started.getLastElement().getContent());
		assertEquals(List.of(log.get(2), log.get(3), log.get(4)), started.getLastElement().getAdditionalStatements());
		// toString of the message element joins its content and its statements with the platform
		// line separator.
		assertEquals(String.join(System.lineSeparator(), "- Started", log.get(2), log.get(3), log.get(4)),
				started.getLastElement().toString());
		assertEquals(LogLevel.INFO, started.getLogLevel());
		assertEquals(Highlight.ERROR, started.getHighlight()); // from the exception line

		MultiElementLogLine failed = records.get(2);
		// Contents keep their delimiters: the thread element ends with the bracket and space of
		// the combo delimiter, and the class name keeps its trailing space.
		assertEquals("[http-nio-8080-exec-1] ", failed.getElements().get(2).getContent());
		assertEquals("com.example.OrderService ", failed.getElements().get(3).getContent());
		assertEquals(LogLevel.ERROR, failed.getLogLevel());
		assertEquals(Highlight.ERROR, failed.getHighlight());

		// All six lines count as processed, the header and continuations included, while the
		// statement count of 3 includes the placeholder.
		assertEquals(log.size(), cyriZo.getMetaData().getProcessedLineCount());
		assertEquals(3, cyriZo.getMetaData().getTotalStatements());
		// 2333 ms is 10:00:02.456 minus 10:00:00.123, the timestamps of the last and first
		// records.
		assertEquals(Duration.ofMillis(2333), cyriZo.getMetaData().getDuration());

		// getTimeStamp works on a single raw line and gives null when its timestamp does not
		// parse.
		assertEquals(LocalDateTime.of(2024, 1, 15, 10, 0, 2, 456_000_000), parser.getTimeStamp(log.get(5)));
		assertNull(parser.getTimeStamp(log.get(4)));
	}

	@Test
	void isoTimestampsStartRecords() {
		CyriZo cyriZo = new CyriZo();
		// The pattern has a literal T and is ended by one space; both lines parse and each starts
		// its own record.
		new DynamicDelimiterParser(List.of(
				new DynamicDelimiterElementType(SingleDynamicDelimiter.ONE_SPACE, LogElementType.TIMESTAMP, "yyyy-MM-dd'T'HH:mm:ss.SSS"),
				new DynamicDelimiterElementType(SingleDynamicDelimiter.CONSECUTIVE_SPACES, LogElementType.LOG_LEVEL, null),
				new DynamicDelimiterElementType(SingleDynamicDelimiter.EOL, LogElementType.MESSAGE, null)), cyriZo)
				.parse(List.of("2024-03-05T14:30:00.100 INFO Started", "2024-03-05T14:30:01.250 WARN Slow"));

		List<MultiElementLogLine> records = cyriZo.getTableViewRecords();
		assertEquals(2, records.size());
		assertEquals(LocalDateTime.of(2024, 3, 5, 14, 30, 0, 100_000_000), records.get(0).getTimeStamp());
		assertEquals(LocalDateTime.of(2024, 3, 5, 14, 30, 1, 250_000_000), records.get(1).getTimeStamp());
	}

	@Test
	void leadingContinuationGoesToTheMessageColumnWhereverItStands() {
		CyriZo cyriZo = new CyriZo();
		// Here MESSAGE is the second descriptor, so the placeholder's statements must land in
		// element 1 rather than in the last element.
		new DynamicDelimiterParser(List.of(DELIMITERS.get(0),
				new DynamicDelimiterElementType(SingleDynamicDelimiter.TAB, LogElementType.MESSAGE, null),
				new DynamicDelimiterElementType(SingleDynamicDelimiter.EOL, LogElementType.LOG_LEVEL, null)), cyriZo)
				.parse(List.of("--- log start ---", "2024-01-15 10:00:00,123 Started\tINFO"));

		List<MultiElementLogLine> records = cyriZo.getTableViewRecords();
		assertEquals(2, records.size());
		assertEquals(List.of("--- log start ---"), records.get(0).getElements().get(1).getAdditionalStatements());
		// The shared EMPTY_ELEMENT still has no statements, so the header was not attached to it.
		assertNull(LogLineElement.EMPTY_ELEMENT.getAdditionalStatements());
	}

	@Test
	void oneDelimiterParsesNothing() {
		CyriZo cyriZo = new CyriZo();
		// subList(4, 5) leaves only the EOL message descriptor; with a single descriptor nothing
		// is parsed and the processed line count stays 0.
		new DynamicDelimiterParser(DELIMITERS.subList(4, 5), cyriZo).parse(List.of("a line", "another"));

		assertTrue(cyriZo.getTableViewRecords().isEmpty());
		assertEquals(0, cyriZo.getMetaData().getProcessedLineCount());
	}
}
