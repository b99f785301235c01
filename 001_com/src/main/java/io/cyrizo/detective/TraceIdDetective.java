/*
 * Decides whether a column's text looks like a trace id.
 */
package io.cyrizo.detective;

import com.renvalor.util.StringUtil;

import java.util.regex.Pattern;

public class TraceIdDetective {

	// 16 or 32 hex digits (B3, W3C trace context) or a UUID
	private static final Pattern TRACE_ID = Pattern.compile("[0-9a-fA-F]{16}|[0-9a-fA-F]{32}|[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");

	public static boolean doDetect(String text) {
		// Unlike the other detectives, this one strips no brackets, only surrounding whitespace,
		// so a bracketed id fails; 20 hex digits fail too, because the length must be exactly 16
		// or 32.
		return StringUtil.isValid(text) && TRACE_ID.matcher(text.trim()).matches();
	}
}
