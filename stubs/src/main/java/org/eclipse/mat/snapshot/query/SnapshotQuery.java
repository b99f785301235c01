// Stand-in for the Eclipse Memory Analyzer API.
package org.eclipse.mat.snapshot.query;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.mat.SnapshotException;
import org.eclipse.mat.query.Bytes;
import org.eclipse.mat.query.IContextObject;
import org.eclipse.mat.query.IResult;
import org.eclipse.mat.query.IResultPie;
import org.eclipse.mat.query.refined.RefinedTree;
import org.eclipse.mat.report.QuerySpec;
import org.eclipse.mat.report.SectionSpec;
import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.model.IClass;
import org.eclipse.mat.snapshot.model.IObject;
import org.eclipse.mat.snapshot.model.NamedReference;
import org.eclipse.mat.util.IProgressListener;

/**
 * A query by name; setArgument gives its arguments.
 * <ul>
 * <li>top_consumers_html: a SectionSpec with "Biggest Objects (Overview)", an IResultPie of the
 * objects that alone keep at least 1% of the heap alive and the remainder, and "Biggest Objects",
 * the same as an ObjectListResult.Outbound.</li>
 * <li>dominator_tree (groupby: NONE or BY_CLASS): the dominator tree as an IResultTree.</li>
 * <li>path2gc (object, excludes): a RefinedTree from the object out to each GC root that keeps it
 * alive, along a shortest path; columns Class Name, Shallow Heap, Retained Heap.</li>
 * <li>merge_shortest_paths (objects, excludes): a RefinedTree from the GC roots down to the
 * objects along a shortest path to each; columns Class Name, Ref. Objects, Shallow Heap, Ref.
 * Shallow Heap, Retained Heap.</li>
 * </ul>
 * Objects are an IObject or an IHeapObjectArgument; excludes a map of class to the
 * names of the fields (null: all) whose references paths must not use.
 */
public class SnapshotQuery {

    private static final Map<String, List<String>> ARGUMENTS = Map.of(
            "top_consumers_html", List.of(),
            "dominator_tree", List.of("groupby"),
            "path2gc", List.of("object", "excludes"),
            "merge_shortest_paths", List.of("objects", "excludes"));

    private final String name;
    private final ISnapshot snapshot;
    private final Map<String, Object> arguments = new HashMap<>();

    private SnapshotQuery(String name, ISnapshot snapshot) {
        this.name = name;
        this.snapshot = snapshot;
    }

    public static SnapshotQuery parse(String command, ISnapshot snapshot) throws SnapshotException {
        // Only a bare query name is accepted here, whereas MAT's parse also reads arguments
        // written after the name, such as -groupby.
        if (!ARGUMENTS.containsKey(command.trim()))
            throw new SnapshotException("Unknown query: " + command);
        return new SnapshotQuery(command.trim(), snapshot);
    }

    public SnapshotQuery setArgument(String argument, Object value) throws SnapshotException {
        if (!ARGUMENTS.get(name).contains(argument))
            throw new SnapshotException("Query " + name + " has no argument " + argument);
        arguments.put(argument, value);
        return this;
    }

    public IResult execute(IProgressListener listener) throws SnapshotException {
        listener.beginTask(name, 1);
        IResult result;
        switch (name) {
            case "top_consumers_html" :
                result = topConsumers();
                break;
            case "dominator_tree" :
                Object groupBy = arguments.getOrDefault("groupby", "NONE");
                // Only NONE and BY_CLASS are known here, whereas MAT's dominator tree can also
                // group by class loader and by package.
                if (!List.of("NONE", "BY_CLASS").contains(groupBy))
                    throw new SnapshotException("Unknown grouping " + groupBy);
                result = new ObjectListResult.Tree(snapshot, snapshot.getImmediateDominatedIds(-1),
                        snapshot::getImmediateDominatedIds, "BY_CLASS".equals(groupBy));
                break;
            case "path2gc" :
                result = pathsToGCRoots(ids("object", listener)[0]);
                break;
            default :
                result = mergedShortestPaths(ids("objects", listener));
        }
        listener.done();
        return result;
    }

    private int[] ids(String argument, IProgressListener listener) throws SnapshotException {
        Object value = arguments.get(argument);
        if (value instanceof IObject)
            return new int[] { ((IObject) value).getObjectId() };
        if (value instanceof IHeapObjectArgument)
            return ((IHeapObjectArgument) value).getIds(listener);
        throw new SnapshotException("Query " + name + " needs the argument " + argument);
    }

    private record Slice(String getLabel, IContextObject getContext, double getValue, String getDescription)
            implements IResultPie.Slice {
    }

    private IResult topConsumers() throws SnapshotException {
        long used = snapshot.getSnapshotInfo().getUsedHeapSize();
        List<Slice> slices = new ArrayList<>();
        List<Integer> biggest = new ArrayList<>();
        long remainder = used;
        ObjectListResult.Tree top = new ObjectListResult.Tree(snapshot, snapshot.getImmediateDominatedIds(-1),
                snapshot::getImmediateDominatedIds, false);
        for (Object row : top.getElements()) {
            int id = top.getContext(row).getObjectId();
            IObject object = snapshot.getObject(id);
            long size = object.getRetainedHeapSize();
            if (size * 100 < used)
                break;
            biggest.add(id);
            remainder -= size;
            slices.add(new Slice(object.getDisplayName(), () -> id, size, describe(object.getDisplayName(), size, used)));
        }
        slices.add(new Slice("Remainder", null, remainder, describe("The remainder", remainder, used)));
        // The section holds only the biggest objects here, whereas MAT's top consumers report also
        // lists the biggest top-level dominator classes, class loaders and packages.
        SectionSpec section = new SectionSpec("Top Consumers");
        section.add(new QuerySpec("Biggest Objects (Overview)", (IResultPie) () -> slices));
        section.add(new QuerySpec("Biggest Objects",
                new ObjectListResult.Outbound(snapshot, biggest.stream().mapToInt(Integer::intValue).toArray())));
        return section;
    }

    private static String describe(String label, long size, long used) {
        return String.format(Locale.ROOT, "<b>%s</b> retains <b>%,d (%.2f%%)</b> bytes.", label, size,
                100.0 * size / used);
    }

    /** Whether every path must avoid the reference from one object to the other. */
    private boolean excluded(int from, int to) throws SnapshotException {
        // With no excludes argument nothing is excluded here, whereas MAT's path queries skip the
        // referent fields of weak and soft references by default.
        Map<?, ?> excludes = (Map<?, ?>) arguments.get("excludes");
        IClass clazz = snapshot.getClassOf(from);
        if (excludes == null || !excludes.containsKey(clazz))
            return false;
        Set<?> fields = (Set<?>) excludes.get(clazz);
        long address = snapshot.mapIdToAddress(to);
        for (NamedReference reference : snapshot.getObject(from).getOutboundReferences()) {
            if (reference.getObjectAddress() == address && (fields == null || fields.contains(reference.getName())))
                return true;
        }
        return false;
    }

    /**
     * Breadth first from the starts, along references or, backwards, against them; link[id] is the
     * object id was reached from, -1 for a start and -2 when it was not reached. Backwards, the walk
     * does not go on past a GC root, and the roots reached are listed in order.
     */
    private int[] walk(int[] starts, boolean backwards, List<Integer> rootsReached) throws SnapshotException {
        int[] link = new int[snapshot.getSnapshotInfo().getNumberOfObjects()];
        Arrays.fill(link, -2);
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int start : starts) {
            link[start] = -1;
            queue.add(start);
        }
        while (!queue.isEmpty()) {
            int id = queue.poll();
            if (backwards && snapshot.isGCRoot(id)) {
                rootsReached.add(id);
                continue;
            }
            for (int next : backwards ? snapshot.getInboundRefererIds(id) : snapshot.getOutboundReferentIds(id)) {
                if (link[next] == -2 && !(backwards ? excluded(next, id) : excluded(id, next))) {
                    link[next] = id;
                    queue.add(next);
                }
            }
        }
        return link;
    }

    private RefinedTree pathsToGCRoots(int objectId) throws SnapshotException {
        List<Integer> roots = new ArrayList<>();
        int[] link = walk(new int[] { objectId }, true, roots);
        Map<Integer, List<Integer>> children = new HashMap<>();
        Set<Integer> linked = new HashSet<>();
        for (int root : roots) {
            for (int id = root; id != objectId && linked.add(id); id = link[id])
                children.computeIfAbsent(link[id], k -> new ArrayList<>()).add(id);
        }
        return new RefinedTree(rows(List.of(objectId), children, id -> new Object[] {
                snapshot.getObject(id).getDisplayName(), new Bytes(snapshot.getHeapSize(id)),
                new Bytes(snapshot.getRetainedHeapSize(id)) }), "Class Name", "Shallow Heap", "Retained Heap");
    }

    private RefinedTree mergedShortestPaths(int[] objectIds) throws SnapshotException {
        int[] link = walk(snapshot.getGCRoots(), false, null);
        // per object on a path: the objects whose path runs through it and their shallow sizes
        Map<Integer, long[]> counts = new LinkedHashMap<>();
        Map<Integer, List<Integer>> children = new HashMap<>();
        for (int objectId : objectIds) {
            long size = snapshot.getHeapSize(objectId);
            for (int id = objectId; id >= 0; id = link[id]) {
                if (!counts.containsKey(id) && link[id] >= 0)
                    children.computeIfAbsent(link[id], k -> new ArrayList<>()).add(id);
                long[] count = counts.computeIfAbsent(id, k -> new long[2]);
                count[0]++;
                count[1] += size;
            }
        }
        Comparator<Integer> mostObjects = Comparator.comparingLong(id -> -counts.get(id)[0]);
        children.values().forEach(list -> list.sort(mostObjects));
        List<Integer> roots = counts.keySet().stream().filter(id -> link[id] == -1).sorted(mostObjects).toList();
        return new RefinedTree(rows(roots, children, id -> new Object[] { snapshot.getObject(id).getDisplayName(),
                (int) counts.get(id)[0], new Bytes(snapshot.getHeapSize(id)), new Bytes(counts.get(id)[1]),
                new Bytes(snapshot.getRetainedHeapSize(id)) }), "Class Name", "Ref. Objects", "Shallow Heap",
                "Ref. Shallow Heap", "Retained Heap");
    }

    private interface Values {
        Object[] of(int objectId) throws SnapshotException;
    }

    /** The rows of the given ids with the rows below them, built breadth first: paths can be too long to recurse along. */
    private static List<RefinedTree.Row> rows(List<Integer> top, Map<Integer, List<Integer>> children, Values values)
            throws SnapshotException {
        List<RefinedTree.Row> result = new ArrayList<>();
        ArrayDeque<Integer> ids = new ArrayDeque<>(top);
        ArrayDeque<List<RefinedTree.Row>> parents = new ArrayDeque<>();
        top.forEach(id -> parents.add(result));
        while (!ids.isEmpty()) {
            int next = ids.poll();
            List<RefinedTree.Row> rows = new ArrayList<>();
            parents.poll().add(new RefinedTree.Row(next, values.of(next), rows));
            for (int child : children.getOrDefault(next, List.of())) {
                ids.add(child);
                parents.add(rows);
            }
        }
        return result;
    }
}
