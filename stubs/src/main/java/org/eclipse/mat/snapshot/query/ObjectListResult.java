// Stand-in for the Eclipse Memory Analyzer API.
package org.eclipse.mat.snapshot.query;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.eclipse.mat.SnapshotException;
import org.eclipse.mat.query.Bytes;
import org.eclipse.mat.query.Column;
import org.eclipse.mat.query.IContextObject;
import org.eclipse.mat.query.IResultTree;
import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.model.IClass;
import org.eclipse.mat.snapshot.model.IObject;

/** Lists of objects that unfold row by row. */
public final class ObjectListResult {

    private ObjectListResult() {
    }

    interface Children {
        int[] of(int objectId) throws SnapshotException;
    }

    /**
     * Rows of one object each (context: the object) or, by class, of the objects of one class
     * (context: the class), largest retained size first. A row unfolds into the rows of what the
     * given function gives for its objects. The percentage is a fraction of the used heap.
     */
    static class Tree implements IResultTree {

        private record Row(int id, int[] objectIds, long shallow, long retained) {
        }

        private final ISnapshot snapshot;
        private final Children children;
        private final boolean byClass;
        private final List<Row> elements;

        Tree(ISnapshot snapshot, int[] objectIds, Children children, boolean byClass) throws SnapshotException {
            this.snapshot = snapshot;
            this.children = children;
            this.byClass = byClass;
            this.elements = rows(objectIds);
        }

        private List<Row> rows(int[] objectIds) throws SnapshotException {
            Map<Integer, IntStream.Builder> groups = new LinkedHashMap<>();
            for (int id : objectIds) {
                int key = byClass ? snapshot.getClassOf(id).getObjectId() : id;
                groups.computeIfAbsent(key, k -> IntStream.builder()).add(id);
            }
            List<Row> rows = new ArrayList<>();
            for (Map.Entry<Integer, IntStream.Builder> group : groups.entrySet()) {
                int[] ids = group.getValue().build().toArray();
                long shallow = 0;
                long retained = 0;
                for (int id : ids) {
                    shallow += snapshot.getHeapSize(id);
                    retained += snapshot.getRetainedHeapSize(id);
                }
                rows.add(new Row(group.getKey(), ids, shallow, retained));
            }
            rows.sort(Comparator.comparingLong(Row::retained).reversed());
            return rows;
        }

        @Override
        public Column[] getColumns() {
            Stream<String> labels = byClass ? Stream.of("Class Name", "Objects", "Shallow Heap", "Retained Heap", "Percentage")
                    : Stream.of("Class Name", "Shallow Heap", "Retained Heap", "Percentage");
            return labels.map(Column::new).toArray(Column[]::new);
        }

        @Override
        public List<Row> getElements() {
            return elements;
        }

        @Override
        public boolean hasChildren(Object row) {
            return !getChildren(row).isEmpty();
        }

        @Override
        public List<Row> getChildren(Object row) {
            try {
                IntStream.Builder ids = IntStream.builder();
                for (int id : ((Row) row).objectIds())
                    IntStream.of(children.of(id)).forEach(ids::add);
                return rows(ids.build().toArray());
            } catch (SnapshotException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Object getColumnValue(Object row, int columnIndex) {
            Row r = (Row) row;
            try {
                IObject object = snapshot.getObject(r.id());
                Object name = byClass ? ((IClass) object).getName() : object.getDisplayName();
                double share = (double) r.retained() / snapshot.getSnapshotInfo().getUsedHeapSize();
                Object[] values = byClass
                        ? new Object[] { name, r.objectIds().length, new Bytes(r.shallow()), new Bytes(r.retained()), share }
                        : new Object[] { name, new Bytes(r.shallow()), new Bytes(r.retained()), share };
                return values[columnIndex];
            } catch (SnapshotException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public IContextObject getContext(Object row) {
            return () -> ((Row) row).id();
        }
    }

    /** The given objects, each unfolding into the objects it refers to. */
    public static class Outbound extends Tree {

        public Outbound(ISnapshot snapshot, int[] objectIds) throws SnapshotException {
            // Child rows show only each referent's display name here, whereas MAT's Outbound also
            // names the field that holds each reference.
            super(snapshot, objectIds, snapshot::getOutboundReferentIds, false);
        }
    }
}
