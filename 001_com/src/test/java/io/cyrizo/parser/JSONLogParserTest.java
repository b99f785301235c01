/*
 * Checks that JSONLogParser recognises JSON logs and turns each object into one row, whether the
 * objects sit one per line, inside an array across lines, or pretty-printed with one key per line.
 * Columns are the keys in first-seen order, with a nested object contributing its leaf keys, and a
 * row lacking a key gets an empty string there. The metadata column indexes and timestamp format
 * follow from the key names. main prints the columns and rows of a file and logs each line it
 * skips.
 */
package io.cyrizo.parser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.util.Console;

import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.LogMetaData;
import io.cyrizo.entity.MultiElementLogLine;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JSONLogParserTest {

	/**
	 * FIRST carries a traceId and a nested context object; SECOND has neither and has escaped
	 * quotes inside its message.
	 */
	static final String FIRST = "{\"@timestamp\":\"2024-01-15T10:00:00.123Z\",\"level\":\"INFO\",\"thread\":\"main\","
			+ "\"logger\":\"com.example.OrderService\",\"traceId\":\"4bf92f3577b34da6a3ce929d0e0e4736\","
			+ "\"context\":{\"user\":\"u1\"},\"message\":\"Order placed\"}";
	static final String SECOND = "{\"@timestamp\":\"2024-01-15T10:00:01.456Z\",\"level\":\"ERROR\",\"thread\":\"main\","
			+ "\"logger\":\"com.example.OrderService\",\"message\":\"Order \\\"42\\\" failed\"}";

	@Test
	void recognisesJsonShapes() {
		assertTrue(JSONLogParser.isJson(List.of("[", FIRST + ",", SECOND, "]")));
		assertTrue(JSONLogParser.isJson(List.of("{", "  \"level\": \"INFO\",", "  \"message\": \"x\"", "}")));
		// A leading blank line does not stop detection; a plain text first line makes it fail.
		assertTrue(JSONLogParser.isJson(List.of("", FIRST, SECOND)));
		assertFalse(JSONLogParser.isJson(List.of("2024-01-15 10:00:00 INFO started", "{ not json")));
	}

	@Test
	void parsesOneRowPerObjectAndFindsColumns() {
		List<MultiElementLogLine> linesRows = null;
		// Every comma before a key starts a new indented line, so each key, the nested context
		// included, lands on its own line.
		List<String> pretty = List.of((FIRST + "\n" + SECOND).replace(",\"", ",\n  \"").split("\n"));
		for (List<String> log : List.of(List.of(FIRST, SECOND), List.of("[", FIRST + ",", SECOND, "]"), pretty)) {
			CyriZo cyriZo = new CyriZo();
			new JSONLogParser(cyriZo).parse(log);
			// The first shape's records are the reference the other shapes must equal.
			if (linesRows == null) {
				linesRows = cyriZo.getTableViewRecords();
			} else {
				assertEquals(linesRows, cyriZo.getTableViewRecords()); // both shapes give equal records
			}

			assertArrayEquals(new String[] {"@timestamp", "level", "thread", "logger", "traceId", "user", "message"}, cyriZo.getColumnNames());
			List<MultiElementLogLine> rows = cyriZo.getTableViewRecords();
			assertEquals(2, rows.size());
			// SECOND's missing traceId and user become empty strings, and its escaped quotes come
			// back unescaped.
			assertEquals(List.of("2024-01-15T10:00:01.456Z", "ERROR", "main", "com.example.OrderService", "", "", "Order \"42\" failed"),
					rows.get(1).getElements().stream().map(LogLineElement::getContent).toList());

			LogMetaData metaData = cyriZo.getMetaData();
			assertEquals(0, metaData.getTimeStampColumnIndex());
			// XXX takes the Z offset of the @timestamp values.
			assertEquals("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", metaData.getTimeStampFormat());
			assertEquals(1, metaData.getLogLevelColumnIndex());
			assertEquals(2, metaData.getThreadColumnIndex());
			assertEquals(3, metaData.getClassNameColumnIndex());
			assertEquals(4, metaData.getTraceIdColumnIndex());
			assertEquals(6, metaData.getMessageColumnIndex());
		}
	}

	@Test
	void mainParsesTheFileItIsGiven(@TempDir Path dir) throws Throwable {
		Path file = Files.write(dir.resolve("app.json.log"), List.of(FIRST, "not json here", SECOND));
		List<String> messages = new ArrayList<>();
		// Captures the formatted messages that reach the parser's log4j logger; the cast to the
		// core Logger is needed to attach an appender.
		AbstractAppender appender = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
			@Override
			public void append(LogEvent event) {
				messages.add(event.getMessage().getFormattedMessage());
			}
		};
		appender.start();
		((Logger) LoggerContext.getContext(false).getLogger(JSONLogParser.class)).addAppender(appender);

		// Console.capture returns what main prints.
		String out = Console.capture(() -> JSONLogParser.main(new String[] {file.toString()}));

		assertEquals(List.of("Skipping non-JSON line: not json here"), messages);
		assertEquals(List.of("[@timestamp, level, thread, logger, traceId, user, message]",
				"[2024-01-15T10:00:00.123Z, INFO, main, com.example.OrderService, 4bf92f3577b34da6a3ce929d0e0e4736, u1, Order placed]",
				"[2024-01-15T10:00:01.456Z, ERROR, main, com.example.OrderService, , , Order \"42\" failed]"), out.lines().toList());
	}
}
