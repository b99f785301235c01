package io.cyrizo.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * One column of a record: its text and the continuation lines (such as a stack trace) attached
 * to it.
 */
public class LogLineElement {
	public static final LogLineElement EMPTY_ELEMENT = new LogLineElement("");

	private String content;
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
}
