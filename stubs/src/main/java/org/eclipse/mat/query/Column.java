// Stand-in for the Eclipse Memory Analyzer API.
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
