/*
 * Pairs one column's ending delimiter with its kind and a free-form metadata string. All three are
 * fixed at construction and none is checked, so any of them may be null.
 */
package io.cyrizo.entity;

/**
 * One column of a delimited log: the delimiter that ends it, the kind of column it is and its
 * metadata (for a TIMESTAMP column, the DateTimeFormatter pattern of its timestamps).
 */
public class DynamicDelimiterElementType {
	private final DynamicDelimiter dynamicDelimiter;
	private final LogElementType elementType;
	/**
	 * Text, not a formatter; nothing here parses it or requires it to be set for any kind.
	 */
	private final String metadata;

	public DynamicDelimiterElementType(DynamicDelimiter dynamicDelimiter, LogElementType elementType, String metadata) {
		this.dynamicDelimiter = dynamicDelimiter;
		this.elementType = elementType;
		this.metadata = metadata;
	}

	public DynamicDelimiter getDynamicDelimiter() {
		return dynamicDelimiter;
	}

	public LogElementType getElementType() {
		return elementType;
	}

	public String getMetadata() {
		return metadata;
	}
}
