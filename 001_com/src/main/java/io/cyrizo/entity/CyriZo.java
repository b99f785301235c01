/*
 * Holds the result of parsing one log. The metadata object and the two record lists are created
 * empty with the object; the header element types and column names stay null until set. Table
 * records are added through addTableViewRecord; list records are reached only through their
 * getter.
 */
package io.cyrizo.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * One parsed log: its metadata, the table view records (one element per column), the list view
 * records (whole lines), the header's element types and the column names.
 */
public class CyriZo {
	private LogMetaData metaData = new LogMetaData();
	private List<MultiElementLogLine> tableViewRecords = new ArrayList<>();
	private List<SingleElementLogLine> listViewRecords = new ArrayList<>();
	/**
	 * Stays null until set; TableViewParserHelper.buildMetaData reads it to fill the column
	 * indices, and with null only logs an error.
	 */
	private LogElementType[] tableHeaderElements;
	private String[] columnNames;

	public LogMetaData getMetaData() {
		return metaData;
	}

	/**
	 * Returns the live list itself; TableViewParserHelper reads its size and marks its last
	 * element, so the order records are added in matters.
	 */
	public List<MultiElementLogLine> getTableViewRecords() {
		return tableViewRecords;
	}

	public void addTableViewRecord(MultiElementLogLine logLine) {
		tableViewRecords.add(logLine);
	}

	public List<SingleElementLogLine> getListViewRecords() {
		return listViewRecords;
	}

	public LogElementType[] getTableHeaderElements() {
		return tableHeaderElements;
	}

	public void setTableHeaderElements(LogElementType[] tableHeaderElements) {
		this.tableHeaderElements = tableHeaderElements;
	}

	public String[] getColumnNames() {
		return columnNames;
	}

	public void setColumnNames(String[] columnNames) {
		this.columnNames = columnNames;
	}
}
