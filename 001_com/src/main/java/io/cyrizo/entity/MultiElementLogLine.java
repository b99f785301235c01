/*
 * Holds one parsed log line split into column elements, together with a log level and a flag for a
 * failed timestamp parse; the timestamp, llId and highlight fields come from LogLine. Elements are
 * built up through the constructors or addElement. incProcessedLines counts the line plus the
 * message column's extra statements and keeps the id the metadata counter returns.
 */
package io.cyrizo.entity;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 *
 *  MultiElementLogLine contains timestamp, list of elements and loglevel of a log line.
 *
 *
 */
public class MultiElementLogLine extends LogLine {
	private List<LogLineElement> elements;
	private boolean isTimeStampParsingFailed;
	private LogLevel logLevel;
	
	public MultiElementLogLine() {
		 
	}

	public MultiElementLogLine(LocalDateTime of) {
		this.timeStamp = of;
	}
	
	//this has only one element
	public MultiElementLogLine(LocalDateTime of, LogLineElement element) {
		this(of);
		this.addElement(element);
	}
	
	//this has multiple elements
	public MultiElementLogLine(LocalDateTime timeStamp, List<LogLineElement> elements) {
		this.timeStamp = timeStamp;
		// The given list is stored, not copied, so later addElement calls append to the caller's
		// list.
		this.elements = elements;
		this.isTimeStampParsingFailed = false;
	}
	
	@Override
	public int incProcessedLines(CyriZo cyriZo) {
		// Counts this line as one plus the message column's additional statements. For example,
		// message column index 2, four elements and element 2 holding 3 additional statements
		// gives 4. With index -1, or too few elements, the count stays 1.
		int processedLines = 1 ;
		int msgIndex = cyriZo.getMetaData().getMessageColumnIndex();
		if (msgIndex != -1 && getElements().size() > msgIndex) {
			List<String> additionalStatements = getElements().get(msgIndex).getAdditionalStatements();
			int additionalStatementsCount = additionalStatements != null ? additionalStatements.size() : 0 ;
			processedLines = processedLines + additionalStatementsCount;
		}
		// The metadata counter is advanced by the whole count, and its returned value becomes this
		// line's llId.
		this.llId = cyriZo.getMetaData().incProcessedLineCount(processedLines);
		return processedLines;
	}
	
	@Override
	public boolean isEmpty() {
		if (elements == null || elements.size() == 0) {
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}
	
	public void addElement(LogLineElement element) {
		// The list is created on first add, so a line built with the no-argument or timestamp-only
		// constructor has null elements until then.
		if (elements == null) {
			elements = new ArrayList<>();
		}
		elements.add(element);
	}

	public LogLineElement getLastElement() {
		if (elements == null || elements.isEmpty()) {
			return null;
		}
		return elements.get(elements.size() - 1);
	}

	public List<LogLineElement> getElements() {
		return elements;
	}

	public void setElements(List<LogLineElement> elements) {
		this.elements = elements;
	}
	
	public LogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}

	public boolean isTimeStampParsingFailed() {
		return isTimeStampParsingFailed;
	}

	public void setTimeStampParsingFailed(boolean isTimeStampParsingFailed) {
		this.isTimeStampParsingFailed = isTimeStampParsingFailed;
	}

	@Override
	public String toString() {
		// Null entries print as null, e.g. [a, null, b]; an empty or null list prints a fixed
		// message instead of [].
		if (elements == null || elements.isEmpty()) {
			return "No elements available";
		}

		StringBuilder result = new StringBuilder();
		result.append("[");

		for (int i = 0; i < elements.size(); i++) {
			LogLineElement element = elements.get(i);
			if (element != null) {
				result.append(element.toString());
			} else {
				result.append("null");
			}

			if (i < elements.size() - 1) {
				result.append(", ");
			}
		}

		result.append("]");
		return result.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// The timestamp-parsing flag takes no part in hashCode or equals, so lines differing only
		// in it are equal.
		int result = super.hashCode();
		result = prime * result + Objects.hash(elements, logLevel, timeStamp);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		MultiElementLogLine other = (MultiElementLogLine) obj;
		return Objects.equals(elements, other.elements) && logLevel == other.logLevel
				&& Objects.equals(timeStamp, other.timeStamp);
	}

	
}
