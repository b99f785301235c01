/*
 * Lists the single delimiters a column can end with, each carrying a space count.
 */
package io.cyrizo.entity;

/**
 * One delimiter: the closing square bracket, the end of the line, a tab, a word with the spaces
 * after it, or a number of single spaces.
 */
public enum SingleDynamicDelimiter implements DynamicDelimiter {
	SQUARE_BRACKET_END(0),
	EOL(0),
	TAB(0),
	CONSECUTIVE_SPACES(0),
	ONE_SPACE(1),
	TWO_SPACES(2),
	THREE_SPACES(3),
	FOUR_SPACES(4),
	FIVE_SPACES(5);

	/**
	 * Only the five space constants carry a non-zero value, equal to their number of spaces; the
	 * bracket, end-of-line, tab and consecutive-spaces constants carry 0.
	 */
	private final int spaceCount;

	SingleDynamicDelimiter(int spaceCount) {
		this.spaceCount = spaceCount;
	}

	public int getSpaceCount() {
		return spaceCount;
	}
}
