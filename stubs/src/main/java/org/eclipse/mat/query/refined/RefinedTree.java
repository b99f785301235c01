// Stand-in for the Eclipse Memory Analyzer API.
package org.eclipse.mat.query.refined;

import java.util.List;
import java.util.stream.Stream;

import org.eclipse.mat.query.Column;
import org.eclipse.mat.query.IContextObject;
import org.eclipse.mat.query.IResultTree;

public class RefinedTree implements IResultTree {

    private final Column[] columns;
    private final List<Row> elements;

    /**
     * Here the tree is built directly from rows; MAT makes a RefinedTree through
     * RefinedResultBuilder from another result.
     */
    public RefinedTree(List<Row> elements, String... columns) {
        this.columns = Stream.of(columns).map(Column::new).toArray(Column[]::new);
        this.elements = elements;
    }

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
