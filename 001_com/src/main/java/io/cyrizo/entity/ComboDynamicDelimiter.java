/*
 * Groups single delimiters, in a fixed order, as one DynamicDelimiter.
 */
package io.cyrizo.entity;

import java.util.List;

/**
 * Several single delimiters, one after the other, whose parts fill one column.
 */
public class ComboDynamicDelimiter implements DynamicDelimiter {
	private final List<SingleDynamicDelimiter> singleDelimiters;

	public ComboDynamicDelimiter(SingleDynamicDelimiter... singleDelimiters) {
		// List.of gives an unmodifiable list and throws NullPointerException if any delimiter
		// passed is null.
		this.singleDelimiters = List.of(singleDelimiters);
	}

	public List<SingleDynamicDelimiter> getSingleDelimiters() {
		return singleDelimiters;
	}
}
