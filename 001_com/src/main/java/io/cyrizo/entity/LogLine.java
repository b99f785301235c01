/*
 * Base of the parsed records, holding the fields every record kind shares, while subclasses say
 * how many raw lines a record holds and when it is empty.
 */
package io.cyrizo.entity;

import java.time.LocalDateTime;
import java.util.Objects;

/**
 * A record of a parsed log: its timestamp, its id (the processed-line count when it was counted)
 * and its highlight.
 */
public abstract class LogLine {
	protected LocalDateTime timeStamp;
	/**
	 * Neither set nor read in this class; subclasses assign it.
	 */
	protected int llId;
	protected Highlight highlight;

	/**
	 * Adds the lines this record holds to the processed-line count and returns them.
	 */
	public abstract int incProcessedLines(CyriZo cyriZo);

	/**
	 * SchemaMatcher rejects an empty record before it looks at the columns.
	 */
	public abstract boolean isEmpty();

	public LocalDateTime getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(LocalDateTime timeStamp) {
		this.timeStamp = timeStamp;
	}

	public Highlight getHighlight() {
		return highlight;
	}

	public void setHighlight(Highlight highlight) {
		this.highlight = highlight;
	}

	@Override
	public int hashCode() {
		// Hash and equality use only the highlight and the runtime class, so records with
		// different timestamps but the same highlight are equal; keep the two methods in step.
		return Objects.hash(highlight);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return highlight == ((LogLine) obj).highlight;
	}
}
