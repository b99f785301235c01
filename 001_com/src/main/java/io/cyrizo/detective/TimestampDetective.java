/*
 * Finds which of a fixed list of DateTimeFormatter patterns fits a timestamp column's text. It
 * returns that pattern string so later timestamps can be parsed the same way, for example through
 * LogMetaData.setTimeStampFormat.
 */
package io.cyrizo.detective;

import com.renvalor.util.StringUtil;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class TimestampDetective {

	// Tried in this order; the first that parses the whole text is the format.
	private static final String[] PATTERNS = {
			"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
			"yyyy-MM-dd'T'HH:mm:ss.SSS",
			"yyyy-MM-dd'T'HH:mm:ssXXX",
			"yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd HH:mm:ss,SSS",
			"yyyy-MM-dd HH:mm:ss.SSS",
			"yyyy-MM-dd HH:mm:ss"
	};

	/**
	 * The DateTimeFormatter pattern of the timestamp in the text, or null when it holds none.
	 */
	public static String doDetect(String text) {
		// Invalid text skips all parsing and returns null at once.
		if (!StringUtil.isValid(text)) {
			return null;
		}

		for (String pattern : PATTERNS) {
			try {
				// The trimmed text must parse in full to a LocalDateTime, so a date with no time
				// of day fails every pattern; the offset patterns accept an offset, but the parsed
				// value keeps none. A new formatter is built for each try.
				LocalDateTime.parse(text.trim(), DateTimeFormatter.ofPattern(pattern));
				return pattern;
			} catch (Exception e) {
				// not this format, try the next
			}
		}

		return null;
	}
}
