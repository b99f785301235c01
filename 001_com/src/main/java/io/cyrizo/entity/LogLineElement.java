/*
 * One column of a record: its text, plus continuation lines created lazily on the first
 * addStatement. toString joins them with the platform line separator, and equals and hashCode
 * compare both parts.
 */
package io.cyrizo.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One column of a record: its text and the continuation lines (such as a stack trace) attached
 * to it.
 */
public class LogLineElement {
	/**
	 * A single instance shared by every user, with empty content, unlike the no-argument
	 * constructor, which leaves content null; adding statements to it would change it for all.
	 */
	public static final LogLineElement EMPTY_ELEMENT = new LogLineElement("");

	private String content;
	/**
	 * Stays null until the first addStatement and is never empty after, so readers of the getter
	 * must handle null.
	 */
	private List<String> additionalStatements;

	public LogLineElement() {
	}

	public LogLineElement(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	public List<String> getAdditionalStatements() {
		return additionalStatements;
	}

	public void addStatement(String statement) {
		if (additionalStatements == null) {
			additionalStatements = new ArrayList<>();
		}
		additionalStatements.add(statement);
	}

	@Override
	public String toString() {
		// A null content prints as empty text. Example: content "boom" with statements "at a" and
		// "at b" gives three lines.
		StringBuilder text = new StringBuilder(Objects.toString(content, ""));
		if (additionalStatements != null) {
			for (String statement : additionalStatements) {
				text.append(System.lineSeparator()).append(statement);
			}
		}
		return text.toString();
	}

	@Override
	public int hashCode() {
		// Two distinct elements with the same content and statements are equal and hash alike.
		return Objects.hash(content, additionalStatements);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		LogLineElement other = (LogLineElement) obj;
		return Objects.equals(content, other.content) && Objects.equals(additionalStatements, other.additionalStatements);
	}
}
