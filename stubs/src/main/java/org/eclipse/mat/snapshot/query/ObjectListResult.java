// Stand-in for the Eclipse Memory Analyzer API: only what this code base calls, written from its callers.
package org.eclipse.mat.snapshot.query;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.mat.SnapshotException;
import org.eclipse.mat.query.Bytes;
import org.eclipse.mat.query.Column;
import org.eclipse.mat.query.IContextObject;
import org.eclipse.mat.query.IResultTree;
import org.eclipse.mat.snapshot.ISnapshot;

/** Lists of objects (rows are object ids) that unfold row by row. */
public final class ObjectListResult {

    private ObjectListResult() {
    }

    interface Children {
        int[] of(int objectId) throws SnapshotException;
    }

    /**
     * Objects with name, shallow and retained size and the share of the heap they retain; a row's
     * children come from the given function.
     */
    static class Tree implements IResultTree {

        private final ISnapshot snapshot;
        private final List<Integer> elements = new ArrayList<>();
        private final Children children;

        Tree(ISnapshot snapshot, int[] objectIds, Children children) {
            this.snapshot = snapshot;
            for (int id : objectIds)
                elements.add(id);
            this.children = children;
        }

        @Override
        public Column[] getColumns() {
            return new Column[] { new Column("Class Name"), new Column("Shallow Heap"), new Column("Retained Heap"),
                    new Column("Percentage") };
        }

        @Override
        public List<Integer> getElements() {
            return elements;
        }

        @Override
        public boolean hasChildren(Object row) {
            return !getChildren(row).isEmpty();
        }

        @Override
        public List<Integer> getChildren(Object row) {
            try {
                List<Integer> rows = new ArrayList<>();
                for (int id : children.of((Integer) row))
                    rows.add(id);
                return rows;
            } catch (SnapshotException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Object getColumnValue(Object row, int columnIndex) {
            int id = (Integer) row;
            try {
                switch (columnIndex) {
                    case 0 : return snapshot.getObject(id).getDisplayName();
                    case 1 : return new Bytes(snapshot.getHeapSize(id));
                    case 2 : return new Bytes(snapshot.getRetainedHeapSize(id));
                    case 3 : return (double) snapshot.getRetainedHeapSize(id) / snapshot.getSnapshotInfo().getUsedHeapSize();
                    default : return null;
                }
            } catch (SnapshotException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public IContextObject getContext(Object row) {
            return () -> (Integer) row;
        }
    }

    /** The given objects, each unfolding into the objects it refers to. */
    public static class Outbound extends Tree {

        public Outbound(ISnapshot snapshot, int[] objectIds) {
            super(snapshot, objectIds, snapshot::getOutboundReferentIds);
        }
    }
}
