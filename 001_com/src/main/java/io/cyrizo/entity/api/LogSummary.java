/*
 * Plain holder for two counts about a log, total statements and error statements, set and read
 * through its accessors with no checks.
 */
package io.cyrizo.entity.api;

public class LogSummary {
    private int totalStatements;
    private int errorStatements;

    public int getTotalStatements() {
        return totalStatements;
    }

    public void setTotalStatements(int totalStatements) {
        this.totalStatements = totalStatements;
    }

    public int getErrorStatements() {
        return errorStatements;
    }

    public void setErrorStatements(int errorStatements) {
        this.errorStatements = errorStatements;
    }
}
