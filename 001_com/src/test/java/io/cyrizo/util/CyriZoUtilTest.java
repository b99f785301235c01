/*
 * Checks CyriZoUtil.readLogLines, which lists each table view record's message followed by its
 * additional statements and then the list view lines, and also checks stripBrackets.
 */
package io.cyrizo.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.DynamicDelimiterElementType;
import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.SingleDynamicDelimiter;
import io.cyrizo.entity.SingleElementLogLine;
import io.cyrizo.parser.DynamicDelimiterParser;

import java.util.List;

import org.junit.jupiter.api.Test;

class CyriZoUtilTest {

	@Test
	void readsMessagesWithTheirStatementsThenListViewLines() {
		CyriZo cyriZo = new CyriZo();
		new DynamicDelimiterParser(List.of(
				new DynamicDelimiterElementType(SingleDynamicDelimiter.TWO_SPACES, LogElementType.TIMESTAMP, "yyyy-MM-dd HH:mm:ss"),
				new DynamicDelimiterElementType(SingleDynamicDelimiter.EOL, LogElementType.MESSAGE, null)), cyriZo)
				.parse(List.of("2024-01-15 10:00:00 first", "\tat a", "2024-01-15 10:00:01 second"));
		// Added after parsing, this list view line comes last in the result.
		cyriZo.getListViewRecords().add(new SingleElementLogLine("whole line"));

		assertEquals(List.of("first", "\tat a", "second", "whole line"), CyriZoUtil.readLogLines(cyriZo));
	}

	@Test
	void readsNothingWithoutMessageColumn() {
		CyriZo cyriZo = new CyriZo();
		cyriZo.getListViewRecords().add(new SingleElementLogLine("whole line"));

		// With no parse run there is no message column, and then even the list view line is not
		// returned.
		assertTrue(CyriZoUtil.readLogLines(cyriZo).isEmpty());
	}

	@Test
	void stripsBrackets() {
		// Both bracket pairs and the blanks at the ends go, leaving three spaces between INFO and
		// main; a lone space comes back unchanged.
		assertEquals("INFO   main", CyriZoUtil.stripBrackets(" [INFO] [main] "));
		assertEquals(" ", CyriZoUtil.stripBrackets(" "));
	}
}
