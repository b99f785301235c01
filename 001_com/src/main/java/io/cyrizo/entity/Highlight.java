/*
 * Lists the two marks a record can carry; a record that gets neither keeps a null highlight.
 */
package io.cyrizo.entity;

/**
 * How a record is marked in the view: ERROR for an error or fatal record or one whose
 * continuation lines show an exception, WARN for a warning.
 */
public enum Highlight {
	ERROR, WARN
}
