/*
 * Declares a parser that takes all raw lines in one call and can read a timestamp from any single
 * raw line.
 */
package io.cyrizo.parser;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Turns the lines of an application log into the records of a CyriZo.
 */
public interface ILogParser {

	void parse(List<String> rawLogLines);

	LocalDateTime getTimeStamp(String rawLogLine);
}
