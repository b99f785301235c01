package io.cyrizo.entity;

import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;

import java.time.LocalDateTime;
import java.util.Objects;

/**
 *
 * SingleElementLogLine contains timestamp, entire log line (single element).
 *
 * For example, in a web server error logs, there are no columns.
 * E.g. Error line:
 * [Tue Nov 22 19:31:58.702374 2016] [mpm_event:notice] [pid 70] AH00489: Apache/2.4.18 (Unix) mod_fcgid/2.3.9 mod_wsgi/3.5 Python/2.7.10 configured -- resuming normal operations
 *
 */
public class SingleElementLogLine extends LogLine {
	private String content;

	public SingleElementLogLine() {
		 
	}
	
	public SingleElementLogLine(String content) {
		// This constructor HTML-escapes the content with SecurityUtil.forHtmlContent; setContent
		// stores its argument unchanged.
		this.content = SecurityUtil.forHtmlContent(content);
	}
	
	public SingleElementLogLine(String content, LocalDateTime timeStamp) {
		this(content);
		this.timeStamp = timeStamp;
	}
	
	@Override
	public int incProcessedLines(CyriZo cyriZo) {
		// The whole line is one element, so it always counts as one processed line.
		int processedLines = 1 ;
		this.llId = cyriZo.getMetaData().incProcessedLineCount(processedLines);
		return processedLines;
	}

	@Override
	public boolean isEmpty() {
		// Empty whenever StringUtil.isValid rejects the content.
		if (!StringUtil.isValid(content)  ) {
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}
	
	public String getContent() {
		return content;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	@Override
	public int hashCode() {
		// Only content and highlight take part; timeStamp does not, so the same text at different
		// times compares equal.
		return Objects.hash(content, highlight);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SingleElementLogLine other = (SingleElementLogLine) obj;
		return Objects.equals(this.content, other.content) && this.highlight == other.highlight;
	}
	
	@Override
	public Highlight getHighlight() {
		return highlight;
	}
	@Override
	public void setHighlight(Highlight highlight) {
		this.highlight = highlight;
	}
	
	@Override
	public String toString() {
		return "[" + this.content + "]";
	}
}
