/*
 * Read-only once built: results, total and message are all set in the constructor and afterwards
 * only read.
 */
package com.elnoza.model.common;

import java.util.List;

/**
 * One page of an analysis result, the number of rows in the whole result and a message telling
 * how the request went (Helper.SUCCESS_MSG, INVALID_OBJECT_ID, ...).
 */
public class Response<T> {

    private List<T> results;
    /**
     * Row count before paging, so a page of 2 rows can report a total of 40; the tests read it to
     * see how many rows a search matched.
     */
    private long total;
    private String message;

    public Response(List<T> results, long total, String message) {
        this.results = results;
        this.total = total;
        this.message = message;
    }

    public List<T> getResults() {
        return results;
    }

    public long getTotal() {
        return total;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message + ", " + total + " rows: " + results;
    }
}
