/*
 * Immutable request value: every field is set in a constructor and only read through getters. The
 * six-argument form delegates to the five-argument one, then adds level.
 */
package com.elnoza.util.entity;

/**
 * Which page of a result to answer (pages count from 1), sorted by which column in which order,
 * keeping only the rows whose label matches the search text. A null column or order keeps the
 * result's own order; a null search text keeps every row.
 */
public class PaginationRequest {

    /**
     * Counts from 1, so page 2 with pageSize 2 starts at overall index (2 - 1) * 2 = 2, the third
     * row, as the tests check.
     */
    private int page;
    /**
     * Rows per page; the tests pass 100000 to fetch a whole result in one page.
     */
    private int pageSize;
    private Order order;
    private String column;
    /**
     * Matched as a pattern against each row's label. In the tests' "lang.thread$", the $ anchors
     * the end of the name.
     */
    private String searchText;
    // Carried as given: nothing in the code base reads it.
    private int level;

    public PaginationRequest(int page, int pageSize, Order order, String column, String searchText) {
        this.page = page;
        this.pageSize = pageSize;
        this.order = order;
        this.column = column;
        this.searchText = searchText;
    }

    public PaginationRequest(int page, int pageSize, Order order, String column, String searchText, int level) {
        this(page, pageSize, order, column, searchText);
        this.level = level;
    }

    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public Order getOrder() {
        return order;
    }

    public String getColumn() {
        return column;
    }

    public String getSearchText() {
        return searchText;
    }
}
