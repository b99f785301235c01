// Stand-in for the Eclipse Memory Analyzer API: only what this code base calls, written from its callers.
package org.eclipse.mat.query;

public class Column {

    private final String label;

    public Column(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
