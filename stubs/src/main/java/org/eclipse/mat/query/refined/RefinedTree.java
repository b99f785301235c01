// Stand-in for the Eclipse Memory Analyzer API: only what this code base calls, written from its callers.
package org.eclipse.mat.query.refined;

import java.util.List;

import org.eclipse.mat.query.Column;
import org.eclipse.mat.query.IContextObject;
import org.eclipse.mat.query.IResultTree;

/** A finished tree of rows whose column values are all worked out. */
public class RefinedTree implements IResultTree {

    private final Column[] columns;
    private final List<Row> elements;

    public RefinedTree(Column[] columns, List<Row> elements) {
        this.columns = columns;
        this.elements = elements;
    }

    /** One row: its object, its column values and its child rows. */
    public static class Row {

        private final int objectId;
        private final Object[] values;
        private final List<Row> children;

        public Row(int objectId, Object[] values, List<Row> children) {
            this.objectId = objectId;
            this.values = values;
            this.children = children;
        }
    }

    @Override
    public Column[] getColumns() {
        return columns;
    }

    @Override
    public List<Row> getElements() {
        return elements;
    }

    @Override
    public boolean hasChildren(Object row) {
        return !((Row) row).children.isEmpty();
    }

    @Override
    public List<Row> getChildren(Object row) {
        return ((Row) row).children;
    }

    @Override
    public Object getColumnValue(Object row, int columnIndex) {
        return ((Row) row).values[columnIndex];
    }

    @Override
    public IContextObject getContext(Object row) {
        return () -> ((Row) row).objectId;
    }
}
