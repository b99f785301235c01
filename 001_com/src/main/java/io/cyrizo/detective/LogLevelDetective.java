/*
 * Maps a column's text to a LogLevel constant, or to null when it names none.
 */
package io.cyrizo.detective;

import com.renvalor.util.StringUtil;

import io.cyrizo.entity.LogLevel;
import io.cyrizo.util.CyriZoUtil;

public class LogLevelDetective {

	/**
	 * The level the text names, such as "INFO", "[error]" or "WARN  ", or null when it names none.
	 */
	public static LogLevel doDetect(String text) {
		if (!StringUtil.isValid(text)) {
			return null;
		}

		try {
			// Brackets are stripped and the case raised before valueOf, so "[error]" gives ERROR;
			// "WARNING" names no constant, so valueOf throws and the result is null.
			return LogLevel.valueOf(CyriZoUtil.stripBrackets(text).toUpperCase());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
