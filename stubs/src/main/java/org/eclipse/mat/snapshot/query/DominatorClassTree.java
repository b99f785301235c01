// Stand-in for the Eclipse Memory Analyzer API: only what this code base calls, written from its callers.
package org.eclipse.mat.snapshot.query;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.eclipse.mat.SnapshotException;
import org.eclipse.mat.query.Bytes;
import org.eclipse.mat.query.Column;
import org.eclipse.mat.query.IContextObject;
import org.eclipse.mat.query.IResultTree;
import org.eclipse.mat.snapshot.ISnapshot;

/**
 * The dominator tree grouped by class: a row holds the objects of one class on one level, and its
 * children are the objects they immediately dominate, grouped again.
 */
class DominatorClassTree implements IResultTree {

    private record Group(int classId, String className, int[] objectIds, long shallow, long retained) {
    }

    private final ISnapshot snapshot;
    private final List<Group> elements;

    DominatorClassTree(ISnapshot snapshot) throws SnapshotException {
        this.snapshot = snapshot;
        this.elements = group(snapshot.getImmediateDominatedIds(-1));
    }

    /** One group a class, largest retained size first. */
    private List<Group> group(int[] objectIds) throws SnapshotException {
        Map<Integer, IntStream.Builder> byClass = new LinkedHashMap<>();
        for (int id : objectIds)
            byClass.computeIfAbsent(snapshot.getClassOf(id).getObjectId(), k -> IntStream.builder()).add(id);
        List<Group> groups = new ArrayList<>();
        for (Map.Entry<Integer, IntStream.Builder> entry : byClass.entrySet()) {
            int[] ids = entry.getValue().build().toArray();
            long shallow = 0;
            long retained = 0;
            for (int id : ids) {
                shallow += snapshot.getHeapSize(id);
                retained += snapshot.getRetainedHeapSize(id);
            }
            String name = snapshot.getClassOf(ids[0]).getName();
            groups.add(new Group(entry.getKey(), name, ids, shallow, retained));
        }
        groups.sort(Comparator.comparingLong(Group::retained).reversed());
        return groups;
    }

    @Override
    public Column[] getColumns() {
        return new Column[] { new Column("Class Name"), new Column("Objects"), new Column("Shallow Heap"),
                new Column("Retained Heap"), new Column("Percentage") };
    }

    @Override
    public List<Group> getElements() {
        return elements;
    }

    @Override
    public boolean hasChildren(Object row) {
        return !getChildren(row).isEmpty();
    }

    @Override
    public List<Group> getChildren(Object row) {
        try {
            IntStream.Builder dominated = IntStream.builder();
            for (int id : ((Group) row).objectIds())
                IntStream.of(snapshot.getImmediateDominatedIds(id)).forEach(dominated::add);
            return group(dominated.build().toArray());
        } catch (SnapshotException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Object getColumnValue(Object row, int columnIndex) {
        Group group = (Group) row;
        switch (columnIndex) {
            case 0 : return group.className();
            case 1 : return group.objectIds().length;
            case 2 : return new Bytes(group.shallow());
            case 3 : return new Bytes(group.retained());
            case 4 : return (double) group.retained() / snapshot.getSnapshotInfo().getUsedHeapSize();
            default : return null;
        }
    }

    @Override
    public IContextObject getContext(Object row) {
        return () -> ((Group) row).classId();
    }
}
