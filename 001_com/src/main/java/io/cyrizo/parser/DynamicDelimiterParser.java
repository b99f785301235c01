/*
 * Splits each raw log line into column elements by walking an ordered list of delimiter rules with
 * one shared character cursor, and groups the lines into table records on a CyriZo. The
 * constructor derives the header columns and the timestamp format from that list before any parse
 * call. parse then cuts each line, reads its timestamp, and asks the schema matcher whether the
 * line opens a new record or is appended to the previous record's last element. A null list or a
 * list of one rule turns both the constructor and parse into no-ops. findAndSetTimeStamp is static
 * and reads only the metadata of the CyriZo it is given.
 */
package io.cyrizo.parser;

import com.renvalor.util.ExceptionUtil;

import io.cyrizo.entity.ComboDynamicDelimiter;
import io.cyrizo.entity.DynamicDelimiter;
import io.cyrizo.entity.DynamicDelimiterElementType;
import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.LogMetaData;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.MultiElementLogLine;
import io.cyrizo.entity.SingleDynamicDelimiter;
import io.cyrizo.util.CyriZoUtil;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DynamicDelimiterParser implements ILogParser {

	private static final Logger s_logger = LogManager.getLogger(DynamicDelimiterParser.class);

	/**
	 * Ordered rules, one per table column; a rule's position in this list is the column index used
	 * for the header and for the timestamp lookup.
	 */
	private List<DynamicDelimiterElementType> dynamicDelimiters;
	private CyriZo cyriZo;

	/**
	 * Result of the schema match: NEW_LINE opens a record, and PREV_LINE_CONTINUATION appends the
	 * raw text to the last record.
	 */
	private enum LogLineType {NEW_LINE, PREV_LINE_CONTINUATION};

	public DynamicDelimiterParser(final List<DynamicDelimiterElementType> dynamicDelimiters, CyriZo cyriZo) {

		this.dynamicDelimiters = dynamicDelimiters;
		this.cyriZo = cyriZo;

		// Header and metadata are built only for two or more rules; parse checks the same
		// condition and returns early.
		if (dynamicDelimiters == null || dynamicDelimiters.size() == 1) {
			return;
		}

		// Header detection runs first, so the header array and timestamp format are already set on
		// the CyriZo when buildMetaData is called.
		this.detectHeaderElements(cyriZo);
		TableViewParserHelper.buildMetaData(cyriZo);
	}

	@Override
	public void parse(List<String> rawLog) {
		final long startTime = System.currentTimeMillis();
		try {

			if (dynamicDelimiters == null || dynamicDelimiters.size() == 1) {
				return;
			}

			// Last element of the most recent record. Continuation lines are appended to it, so it
			// is moved on with each new record.
			LogLineElement lastElement = null;
			for (String rawLogLine : rawLog) {
				MultiElementLogLine meLogLine = new MultiElementLogLine();
				this.parseLogLine(rawLogLine, meLogLine, Boolean.FALSE);

        		// Runs for every line, continuation or not; a failed parse only flags the line and
        		// returns null.
        		findAndSetTimeStamp(cyriZo, meLogLine, dynamicDelimiters);

        		try {
	        		final LogLineType whereToAdd = whereToAddLogLine(meLogLine, cyriZo.getTableHeaderElements(), cyriZo.getMetaData());
	        		switch(whereToAdd) {
	        			case NEW_LINE: {
	        				cyriZo.addTableViewRecord(meLogLine);
	        				lastElement = meLogLine.getLastElement();
	        				TableViewParserHelper.highlightLogLine(rawLogLine, meLogLine, cyriZo);
	        				break;
	        			}

	        			case PREV_LINE_CONTINUATION: {
	        				// A continuation seen before any record has no record to attach to. A
	        				// placeholder record with one element per header column is created for
	        				// it, and its message element takes the text.
	        				if (lastElement == null) {//first line
	        					meLogLine = createLogLineConfirmingSchema(cyriZo);
		        				cyriZo.addTableViewRecord(meLogLine);
	        					lastElement = meLogLine.getElements().get(cyriZo.getMetaData().getMessageColumnIndex());
	        				}

	        				lastElement.addStatement(rawLogLine);
	        				cyriZo.getMetaData().incProcessedLineCount();
	        				TableViewParserHelper.messageHighlight(lastElement, rawLogLine, meLogLine, cyriZo);
	        				break;
	        			}

	        			default:
	        			break;
	        		}

        		} catch (Exception e) {
					// A failure on one line is logged, and the loop goes on with the next line.
					s_logger.error("Failed to add logLine: " + rawLogLine + ", " + ExceptionUtil.getBriefDetails(e));
				}
			}

		} catch (Exception e) {
			s_logger.error("Failed to parse: " + ExceptionUtil.getDetails(e));
		} finally {
			// Runs in finally, so totals and duration are computed even when parsing failed or
			// returned on the no-op check.
			TableViewParserHelper.computeTotalStatements(cyriZo);
			TableViewParserHelper.computeDuration(cyriZo);

        	final long endTime = System.currentTimeMillis();
        	final long spentTime = endTime - startTime;
        	s_logger.info("DynamicDelimiterParser took (ms): " + spentTime);
		}
	}

	/**
	 * parses raw log line into LogLineItems
	 *
	 * @param rawLogLine line as is with no changes
	 * @param meLogLine container for parsed log line elements
	 * @param tillTimeStampOnly indicate to stop at timestamp element if true
	 */
	protected void parseLogLine(final String rawLogLine, MultiElementLogLine meLogLine, boolean tillTimeStampOnly) {
		// endIndex is a cursor shared by all rules: each rule starts cutting where the previous
		// one stopped, so the rule order must match the column order in the line.
		try {
	    	int endIndex = 0;
	    	for (DynamicDelimiterElementType dynamicDelimiterElementType : dynamicDelimiters) {
	    		final DynamicDelimiter dynamicDelimiter = dynamicDelimiterElementType.getDynamicDelimiter();

	    		if (dynamicDelimiter instanceof SingleDynamicDelimiter) {
	    			endIndex = this.parseLogLine(rawLogLine, meLogLine, (SingleDynamicDelimiter) dynamicDelimiter, endIndex);
	    		}
	    		else { //(dynamicDelimiter instanceof ComboDynamicDelimiter)

	    			// A combo rule applies its single rules in turn to a scratch line and joins
	    			// their pieces into one element, so several cuts fill one column; pieces "a "
	    			// and "b " become one element "a b ".
	    			MultiElementLogLine tmpMeLogLine = new MultiElementLogLine();

	    			for (SingleDynamicDelimiter singleDynamicDelimiter : ((ComboDynamicDelimiter) dynamicDelimiter).getSingleDelimiters()) {

		    			endIndex = this.parseLogLine(rawLogLine, tmpMeLogLine, singleDynamicDelimiter, endIndex);
	    			}

    				StringBuilder content = new StringBuilder();
	    			for (LogLineElement element: tmpMeLogLine.getElements()) {
	    				content.append(element.getContent());
	    			}

	    			meLogLine.addElement(new LogLineElement(content.toString()));
	    		}

	    		// With tillTimeStampOnly the cutting stops right after the timestamp column, and
	    		// later columns stay unparsed.
	    		if (tillTimeStampOnly && LogElementType.TIMESTAMP == dynamicDelimiterElementType.getElementType()) {
	    			break;
	    		}
	    	}
	    } catch (Exception e) {
	    	// Elements added before the failure stay on meLogLine.
	    	s_logger.error("Failed to build logLine elements: " + rawLogLine + ", " + ExceptionUtil.getBriefDetails(e));
	    }
	}

    /**
     * Cuts one element starting at endIndex and returns the cursor after it. The element's content
     * keeps the delimiter itself, such as the closing bracket or the trailing spaces.
     */
    protected int parseLogLine(final String rawLogLine, MultiElementLogLine meLogLine, SingleDynamicDelimiter dynamicDelimiter, int endIndex) {

		try {
	    	final int startIndex = endIndex;

	        switch (dynamicDelimiter) {
	            case SQUARE_BRACKET_END: {
	                // The cursor moves one past the bracket, so the bracket ends this element and
	                // the next element starts after it.
	                endIndex = rawLogLine.indexOf(']', startIndex);
	                endIndex++;
	                break;
	            }

	            case EOL: {
	            	// EOL takes the rest of the line and leaves the cursor at the line's length.
	            	endIndex = rawLogLine.length();
	                break;
	            }

	            case TAB: {
	            	endIndex = rawLogLine.indexOf('\t', startIndex);
	                endIndex++;
	                break;
	            }

	            // Moves to the first space, then past every space that follows; "INFO   main" cut
	            // from 0 stops at the space at 4, skips to 7, and yields "INFO   ".
	            case CONSECUTIVE_SPACES: {
	            	while (endIndex < rawLogLine.length()) {
	                    if (rawLogLine.charAt(endIndex) != ' ') {
	                    	endIndex++;
	                    }
	                    else {
	                    	//found the 1st space - now skip all others
	                        for (; endIndex < rawLogLine.length(); endIndex++) {
	                            if (rawLogLine.charAt(endIndex) != ' ') {
	                                break;
	                            }
	                        }
	                        break;
	                    }
	                }

	                break;
	            }

	            default: { //handle single spaces
	            	// Passes getSpaceCount spaces one after another; with a count of 2, "a b c"
	            	// cut from 0 finds spaces at 1 and 3, ends at 4, and yields "a b ".
	            	final int spaceCount = dynamicDelimiter.getSpaceCount();
	            	int lastSpaceIndex = startIndex;
	            	for (int count = 0; count < spaceCount; count++) {
	            		endIndex = rawLogLine.indexOf(' ', lastSpaceIndex);
	                	endIndex++;

	                	lastSpaceIndex = endIndex;
	            	}

	                break;
	            }
	        }

	        final String content = rawLogLine.substring(startIndex, endIndex);

	        final LogLineElement logLineElement = new LogLineElement(content);
	        meLogLine.addElement(logLineElement);

		} catch (Throwable e) {}

		// When cutting throws, no element is added, and the cursor is returned as far as it got.
		return endIndex;
	}

	private void detectHeaderElements(CyriZo cyriZo) {
		final LogElementType headerElements[] = this.extractHeaderElements(cyriZo, this.dynamicDelimiters);
		cyriZo.setTableHeaderElements(headerElements);
	}

	/**
	 * Builds one header entry per rule in rule order, so a header index equals a rule index. The
	 * TIMESTAMP rule's metadata becomes the timestamp format, and a later TIMESTAMP rule would
	 * replace an earlier one's.
	 */
	private LogElementType[] extractHeaderElements(CyriZo cyriZo, final List<DynamicDelimiterElementType> dynamicDelimiters) {

		final LogElementType[] headerElements = new LogElementType[dynamicDelimiters.size()];

		int counter = 0;
		for (DynamicDelimiterElementType dynamicDelimiterElementType : dynamicDelimiters) {

			headerElements[counter++] = dynamicDelimiterElementType.getElementType();
			if (dynamicDelimiterElementType.getElementType() == LogElementType.TIMESTAMP) {
				cyriZo.getMetaData().setTimeStampFormat(dynamicDelimiterElementType.getMetadata());
			}
		}

		return headerElements;
	}

	//decides whether logLine starts a new record in tableView or continues the previous one
	private static LogLineType whereToAddLogLine(MultiElementLogLine logLine, final LogElementType[] headerElements, LogMetaData metaData) {
		try {
			return SchemaMatcher.lineantSchemaMatch(logLine, headerElements, metaData) ? LogLineType.NEW_LINE : LogLineType.PREV_LINE_CONTINUATION;
		} catch (Exception e) {
			s_logger.error("Failed ine whereToAddLogLine: " + ExceptionUtil.getDetails(e));
			// Any matcher failure treats the line as a continuation rather than a new record.
			return LogLineType.PREV_LINE_CONTINUATION;
		}
	}

	private static MultiElementLogLine createLogLineConfirmingSchema(CyriZo cyriZo) {
		final MultiElementLogLine newLogLine = new MultiElementLogLine();
		try {
			int elementsLen = cyriZo.getTableHeaderElements().length;
			for (int counter=0; counter < elementsLen; counter++) {

				// Only the message column gets its own element, which is the one parse appends to;
				// the other columns share the EMPTY_ELEMENT constant.
				if (cyriZo.getMetaData().getMessageColumnIndex() == counter) {
					newLogLine.addElement(new LogLineElement());
				}
				else {
					newLogLine.addElement(LogLineElement.EMPTY_ELEMENT);
				}
			}
		} catch (Exception e) {
			// On failure the line keeps the elements added so far.
			s_logger.error("Failed in createLogLineConfirmingSchema: " + ExceptionUtil.getBriefDetails(e));
		}

		return newLogLine;
	}

	@Override
	public LocalDateTime getTimeStamp(final String rawLogLine) {
		try {
	    	final MultiElementLogLine meLogLine = new MultiElementLogLine();
	    	// Cuts the whole line, not just up to the timestamp; the timestamp is set on a scratch
	    	// line that is then dropped.
	    	this.parseLogLine(rawLogLine, meLogLine, Boolean.FALSE);

			return findAndSetTimeStamp(cyriZo, meLogLine, this.dynamicDelimiters);

		} catch (Exception e) {
			s_logger.error("Failed to extract timestamp from: " + rawLogLine + ", exception: " + ExceptionUtil.getDetails(e));
		}

		return null;
	}

	private static String trimTimeStampString(final String timeStampString, int timeStampIndex, final List<DynamicDelimiterElementType> dynamicDelimiters) {
		try {
			if (dynamicDelimiters == null) {
				return timeStampString.trim();
			}

			// timeStampIndex is a column index used here as a rule index, which holds because the
			// header has one column per rule. A bracket-closed timestamp goes through
			// stripBrackets, and any other is just trimmed.
			final DynamicDelimiterElementType ddElementType = dynamicDelimiters.get(timeStampIndex);
			if (ddElementType.getDynamicDelimiter() == SingleDynamicDelimiter.SQUARE_BRACKET_END) {
				return CyriZoUtil.stripBrackets(timeStampString);
			}

			return timeStampString.trim();
		} catch (Exception e) {
			s_logger.error("Failed to trimTimeStampString from: " + timeStampString + ", exception: " + ExceptionUtil.getDetails(e));
		}

		// A null result makes the caller's length check throw, so the line ends up flagged as
		// failed.
		return null;
	}

	/**
	 * Returns the parsed time and also stores it on meLogLine. A missing format or a timestamp
	 * column of -1 returns null without flagging the line; text that is too short, a parse error,
	 * or any other exception flags it as failed.
	 */
	public static LocalDateTime findAndSetTimeStamp(CyriZo cyriZo, MultiElementLogLine meLogLine, final List<DynamicDelimiterElementType> dynamicDelimiters) {

		String timeStampString = null;
		String timeFormat = null;
		try {
			final LogMetaData metaData = cyriZo.getMetaData();
			timeFormat = metaData.getTimeStampFormat();
			if (timeFormat == null) {
				return null;
			}

			int timeStampIndex = metaData.getTimeStampColumnIndex();
			if (timeStampIndex == -1) {
				return null;
			}
			timeStampString = meLogLine.getElements().get(timeStampIndex).getContent();
			timeStampString = trimTimeStampString(timeStampString, timeStampIndex, dynamicDelimiters);

			// Text shorter than the pattern, its quote marks not counted, is rejected without parsing.
			// "12:00" (5 chars) against "HH:mm:ss" (8 chars) is flagged failed.
			if (timeStampString.length() < timeFormat.replace("'", "").length()) {
				meLogLine.setTimeStampParsingFailed(Boolean.TRUE);
				return null;
			}

			final LocalDateTime timeStamp = LocalDateTime.parse(timeStampString, metaData.getTimeStampFormatter());
			meLogLine.setTimeStamp(timeStamp);
			return timeStamp;

		} catch (Exception e) {
			meLogLine.setTimeStampParsingFailed(Boolean.TRUE);
			s_logger.error("Failed to extract timestamp  timeStampString: " + timeStampString + ", timeFormatter: " + timeFormat + ", exception: " + ExceptionUtil.getBriefDetails(e));
		}

		return null;
	}


}
