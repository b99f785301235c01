// Stand-in for the Eclipse Memory Analyzer API: only what this code base calls, written from its callers.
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
import org.eclipse.mat.query.Column;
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
 * A query by name on a snapshot. The command is the query's name, optionally followed by object
 * addresses (0x...) for its first argument; setArgument gives the others.
 * <ul>
 * <li>top_consumers_html: a SectionSpec with "Biggest Objects (Overview)", an IResultPie of the
 * objects that alone keep at least 1% of the heap alive plus the remainder, and "Biggest Objects",
 * the same objects as an ObjectListResult.Outbound.</li>
 * <li>list_objects (objects): the objects as an ObjectListResult.Outbound.</li>
 * <li>dominator_tree (groupby: "NONE" or "BY_CLASS"): an IResultTree of the dominator tree,
 * largest retained size first; columns Class Name, Shallow Heap, Retained Heap, Percentage (a
 * fraction of the used heap), or by class Class Name, Objects, Shallow Heap, Retained Heap,
 * Percentage, a row's id then being its class's.</li>
 * <li>path2gc (object, excludes): a RefinedTree from the object out to the GC roots that keep it
 * alive, a shortest path to each; columns Class Name, Shallow Heap, Retained Heap.</li>
 * <li>merge_shortest_paths (objects, excludes): a RefinedTree from the GC roots down to the
 * objects along a shortest path to each, most objects first; columns Class Name, Ref. Objects,
 * Shallow Heap, Ref. Shallow Heap, Retained Heap.</li>
 * </ul>
 * Objects are given as int[], an Integer, an IObject, an IHeapObjectArgument or addresses; excludes as the map
 * of class to field names (null for all fields) whose references the paths must not use.
 */
public class SnapshotQuery {

    private static final Map<String, List<String>> ARGUMENTS = Map.of(
            "top_consumers_html", List.of(),
            "list_objects", List.of("objects"),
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
        List<String> words = Arrays.asList(command.trim().split("\\s+"));
        if (!ARGUMENTS.containsKey(words.get(0)))
            throw new SnapshotException("Unknown query: " + words.get(0));
        SnapshotQuery query = new SnapshotQuery(words.get(0), snapshot);
        if (words.size() > 1) {
            if (ARGUMENTS.get(query.name).isEmpty())
                throw new SnapshotException("Query " + query.name + " takes no objects");
            query.setArgument(ARGUMENTS.get(query.name).get(0), words.subList(1, words.size()));
        }
        return query;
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
            case "list_objects" :
                result = new ObjectListResult.Outbound(snapshot, ids("objects", listener));
                break;
            case "dominator_tree" :
                Object groupBy = arguments.getOrDefault("groupby", "NONE");
                if ("BY_CLASS".equals(groupBy))
                    result = new DominatorClassTree(snapshot);
                else if ("NONE".equals(groupBy))
                    result = new ObjectListResult.Tree(snapshot, byRetainedSize(snapshot.getImmediateDominatedIds(-1)),
                            id -> byRetainedSize(snapshot.getImmediateDominatedIds(id)));
                else
                    throw new SnapshotException("Unknown grouping " + groupBy);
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
        if (value instanceof int[])
            return (int[]) value;
        if (value instanceof Integer)
            return new int[] { (Integer) value };
        if (value instanceof IObject)
            return new int[] { ((IObject) value).getObjectId() };
        if (value instanceof IHeapObjectArgument)
            return ((IHeapObjectArgument) value).getIds(listener);
        if (!(value instanceof List))
            throw new SnapshotException("Query " + name + " needs the argument " + argument);
        List<?> addresses = (List<?>) value;
        int[] ids = new int[addresses.size()];
        for (int i = 0; i < ids.length; i++) {
            String address = addresses.get(i).toString();
            ids[i] = address.startsWith("0x") ? snapshot.mapAddressToId(Long.parseUnsignedLong(address.substring(2), 16)) : -1;
            if (ids[i] < 0)
                throw new SnapshotException("No object at " + address);
        }
        return ids;
    }

    private int[] byRetainedSize(int[] ids) throws SnapshotException {
        Map<Integer, Long> sizes = new HashMap<>();
        for (int id : ids)
            sizes.put(id, snapshot.getRetainedHeapSize(id));
        return sizes.entrySet().stream().sorted(Map.Entry.<Integer, Long> comparingByValue().reversed())
                .mapToInt(Map.Entry::getKey).toArray();
    }

    private record Slice(String getLabel, IContextObject getContext, double getValue, String getDescription)
            implements IResultPie.Slice {
    }

    private IResult topConsumers() throws SnapshotException {
        long used = snapshot.getSnapshotInfo().getUsedHeapSize();
        List<Slice> slices = new ArrayList<>();
        List<Integer> biggest = new ArrayList<>();
        long remainder = used;
        for (int id : byRetainedSize(snapshot.getImmediateDominatedIds(-1))) {
            IObject object = snapshot.getObject(id);
            long size = object.getRetainedHeapSize();
            if (size * 100 < used)
                break;
            biggest.add(id);
            remainder -= size;
            slices.add(new Slice(object.getDisplayName(), () -> id, size, describe(object.getDisplayName(), size, used)));
        }
        slices.add(new Slice("Remainder", null, remainder, describe("The remainder", remainder, used)));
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
        Column[] columns = { new Column("Class Name"), new Column("Shallow Heap"), new Column("Retained Heap") };
        return new RefinedTree(columns, List.of(row(objectId, children, id -> new Object[] {
                snapshot.getObject(id).getDisplayName(), new Bytes(snapshot.getHeapSize(id)),
                new Bytes(snapshot.getRetainedHeapSize(id)) })));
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
        List<RefinedTree.Row> rows = new ArrayList<>();
        for (int id : counts.keySet().stream().filter(id -> link[id] == -1).sorted(mostObjects).toList()) {
            rows.add(row(id, children, node -> new Object[] { snapshot.getObject(node).getDisplayName(),
                    (int) counts.get(node)[0], new Bytes(snapshot.getHeapSize(node)), new Bytes(counts.get(node)[1]),
                    new Bytes(snapshot.getRetainedHeapSize(node)) }));
        }
        Column[] columns = { new Column("Class Name"), new Column("Ref. Objects"), new Column("Shallow Heap"),
                new Column("Ref. Shallow Heap"), new Column("Retained Heap") };
        return new RefinedTree(columns, rows);
    }

    private interface Values {
        Object[] of(int objectId) throws SnapshotException;
    }

    /** The row of id with the rows below it, built breadth first: paths can be too long to recurse along. */
    private static RefinedTree.Row row(int id, Map<Integer, List<Integer>> children, Values values)
            throws SnapshotException {
        List<RefinedTree.Row> top = new ArrayList<>();
        ArrayDeque<Integer> ids = new ArrayDeque<>(List.of(id));
        ArrayDeque<List<RefinedTree.Row>> parents = new ArrayDeque<>(List.of(top));
        while (!ids.isEmpty()) {
            int next = ids.poll();
            List<RefinedTree.Row> rows = new ArrayList<>();
            parents.poll().add(new RefinedTree.Row(next, values.of(next), rows));
            for (int child : children.getOrDefault(next, List.of())) {
                ids.add(child);
                parents.add(rows);
            }
        }
        return top.get(0);
    }
}
