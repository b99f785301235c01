// Stand-in for the Eclipse Memory Analyzer API.
package org.eclipse.mat.snapshot;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

import org.eclipse.mat.SnapshotException;
import org.eclipse.mat.snapshot.model.Field;
import org.eclipse.mat.snapshot.model.GCRootInfo;
import org.eclipse.mat.snapshot.model.IClass;
import org.eclipse.mat.snapshot.model.IClassLoader;
import org.eclipse.mat.snapshot.model.IInstance;
import org.eclipse.mat.snapshot.model.IObject;
import org.eclipse.mat.snapshot.model.IObjectArray;
import org.eclipse.mat.snapshot.model.NamedReference;
import org.eclipse.mat.snapshot.model.ObjectReference;
import org.eclipse.mat.util.IProgressListener;
import org.gridkit.jvmtool.heapdump.HeapWalker;
import org.netbeans.lib.profiler.heap.FieldValue;
import org.netbeans.lib.profiler.heap.GCRoot;
import org.netbeans.lib.profiler.heap.Heap;
import org.netbeans.lib.profiler.heap.HeapFactory;
import org.netbeans.lib.profiler.heap.Instance;
import org.netbeans.lib.profiler.heap.JavaClass;
import org.netbeans.lib.profiler.heap.ObjectArrayInstance;
import org.netbeans.lib.profiler.heap.ObjectFieldValue;
import org.netbeans.lib.profiler.heap.PrimitiveArrayInstance;

/**
 * A heap dump read through hprof-heap (classes, instances, fields, GC roots, shallow sizes). Ids,
 * references by id, the dominator tree and retained sizes are worked out here, over the objects
 * reachable from the GC roots.
 */
final class HprofSnapshot implements ISnapshot {

    private Heap heap;
    private final SnapshotInfo info;
    /** Object addresses in ascending order: an object's id is its index. */
    private final long[] addresses;
    private final int[] classIds;
    private final long[] sizes;
    private final long[] retained;
    /** Immediate dominator of each object, -1 for the root above all GC roots. */
    private final int[] dominators;
    /** Adjacency lists as {start by id, ids}; dominated has one more entry, the root above all GC roots. */
    private final int[][] outbound;
    private final int[][] inbound;
    private final int[][] dominated;
    private final int[][] instancesByClass;
    private final Map<Integer, GCRootInfo[]> gcRoots = new HashMap<>();
    private final Map<Integer, ClassImpl> classes = new LinkedHashMap<>();

    HprofSnapshot(File file, IProgressListener listener) throws IOException {
        listener.beginTask("Parsing " + file, 5);
        heap = HeapFactory.createHeap(file);
        List<JavaClass> javaClasses = heap.getAllClasses();
        LongStream.Builder all = LongStream.builder();
        javaClasses.forEach(c -> all.add(c.getJavaClassId()));
        heap.getAllInstances().forEach(i -> all.add(i.getInstanceId()));
        long[] found = all.build().sorted().distinct().toArray();
        listener.worked(1);

        // Every object in the file with its class, size and references, by its index in found
        listener.subTask("Reading objects");
        long[] foundSizes = new long[found.length];
        int[] foundClasses = new int[found.length];
        Edges edges = new Edges();
        List<Instance> instances = new ArrayList<>();
        javaClasses.forEach(c -> instances.add(heap.getInstanceByID(c.getJavaClassId())));
        for (Iterable<Instance> group : List.of(instances, heap.getAllInstances())) {
            for (Instance instance : group) {
                int id = Arrays.binarySearch(found, instance.getInstanceId());
                foundSizes[id] = instance.getSize();
                foundClasses[id] = Arrays.binarySearch(found, instance.getJavaClass().getJavaClassId());
                IntStream.Builder targets = IntStream.builder();
                forEachReference(instance, (address, name, index) -> targets.add(Arrays.binarySearch(found, address)));
                targets.build().filter(target -> target >= 0).distinct().forEach(target -> edges.add(id, target));
            }
        }
        Map<Integer, List<GCRootInfo>> foundRoots = new HashMap<>();
        for (GCRoot root : heap.getGCRoots()) {
            int id = root.getInstance() == null ? -1 : Arrays.binarySearch(found, root.getInstance().getInstanceId());
            if (id >= 0)
                foundRoots.computeIfAbsent(id, k -> new ArrayList<>()).add(new GCRootInfo(rootType(root.getKind())));
        }
        listener.worked(1);

        // Only what the GC roots keep alive is heap: the rest is renumbered away
        listener.subTask("Removing unreachable objects");
        int[][] foundOutbound = edges.lists(found.length, false);
        int[] newIds = new int[found.length];
        Arrays.fill(newIds, -1);
        ArrayDeque<Integer> queue = new ArrayDeque<>(foundRoots.keySet());
        queue.forEach(id -> newIds[id] = 0);
        while (!queue.isEmpty()) {
            int id = queue.poll();
            for (int k = foundOutbound[0][id]; k < foundOutbound[0][id + 1]; k++) {
                if (newIds[foundOutbound[1][k]] < 0) {
                    newIds[foundOutbound[1][k]] = 0;
                    queue.add(foundOutbound[1][k]);
                }
            }
        }
        int n = 0;
        for (int i = 0; i < found.length; i++)
            newIds[i] = newIds[i] < 0 ? -1 : n++;
        addresses = new long[n];
        classIds = new int[n];
        sizes = new long[n];
        Edges kept = new Edges();
        for (int i = 0; i < found.length; i++) {
            int id = newIds[i];
            if (id < 0)
                continue;
            addresses[id] = found[i];
            classIds[id] = newIds[foundClasses[i]];
            sizes[id] = foundSizes[i];
            for (int k = foundOutbound[0][i]; k < foundOutbound[0][i + 1]; k++)
                kept.add(id, newIds[foundOutbound[1][k]]);
        }
        foundRoots.forEach((id, roots) -> gcRoots.put(newIds[id], roots.toArray(new GCRootInfo[0])));
        outbound = kept.lists(n, false);
        inbound = kept.lists(n, true);
        Edges byClass = new Edges();
        for (int id = 0; id < n; id++)
            byClass.add(classIds[id], id);
        instancesByClass = byClass.lists(n, false);
        for (JavaClass javaClass : javaClasses) {
            int id = mapAddressToId(javaClass.getJavaClassId());
            if (id >= 0)
                classes.put(id, new ClassImpl(id, javaClass));
        }
        for (ClassImpl clazz : classes.values()) {
            JavaClass superClass = clazz.javaClass.getSuperClass();
            clazz.superClass = superClass == null ? null : classes.get(mapAddressToId(superClass.getJavaClassId()));
            if (clazz.superClass != null)
                clazz.superClass.subclasses.add(clazz);
        }
        listener.worked(1);

        listener.subTask("Computing dominators");
        int[] preOrder = new int[n + 1];
        dominators = computeDominators(n, preOrder);
        Edges tree = new Edges();
        for (int id = 0; id < n; id++)
            tree.add(dominators[id] < 0 ? n : dominators[id], id);
        dominated = tree.lists(n + 1, false);
        listener.worked(1);

        listener.subTask("Computing retained sizes");
        retained = sizes.clone();
        for (int i = n; i > 0; i--) {
            if (dominators[preOrder[i]] >= 0)
                retained[dominators[preOrder[i]]] += retained[preOrder[i]];
        }
        info = new SnapshotInfo(file.getPath(), n, classes.size(), gcRoots.size(), LongStream.of(sizes).sum());
        listener.worked(1);
        listener.done();
    }

    /**
     * Immediate dominators by Lengauer and Tarjan's algorithm with path compression, over the graph
     * of references below a root (index n) that refers to every GC root. order receives the nodes
     * in depth-first preorder from that root, so that each comes after its dominator.
     */
    private int[] computeDominators(int n, int[] order) {
        boolean[] isRoot = new boolean[n + 1];
        gcRoots.keySet().forEach(id -> isRoot[id] = true);
        int[] rootIds = getGCRoots();
        // numbers in preorder; the arrays below are indexed by number
        int[] number = new int[n + 1];
        Arrays.fill(number, -1);
        int[] parent = new int[n + 1];
        int[] stack = new int[n + 1];
        int[] next = new int[n + 1];
        int depth = 1;
        int count = 1;
        stack[0] = n;
        number[n] = 0;
        order[0] = n;
        while (depth > 0) {
            int node = stack[depth - 1];
            int k = next[depth - 1]++;
            if (node == n ? k < rootIds.length : k < outbound[0][node + 1] - outbound[0][node]) {
                int target = node == n ? rootIds[k] : outbound[1][outbound[0][node] + k];
                if (number[target] < 0) {
                    number[target] = count;
                    parent[count] = number[node];
                    order[count++] = target;
                    stack[depth] = target;
                    next[depth++] = 0;
                }
            } else {
                depth--;
            }
        }
        int[] semi = new int[count];
        int[] label = new int[count];
        int[] ancestor = new int[count];
        int[] dom = new int[count];
        int[] bucket = new int[count];
        int[] bucketNext = new int[count];
        for (int w = 0; w < count; w++) {
            semi[w] = w;
            label[w] = w;
            ancestor[w] = -1;
            bucket[w] = -1;
        }
        for (int w = count - 1; w > 0; w--) {
            if (isRoot[order[w]])
                semi[w] = 0;
            for (int k = inbound[0][order[w]]; k < inbound[0][order[w] + 1]; k++) {
                int u = eval(number[inbound[1][k]], ancestor, label, semi, stack);
                if (semi[u] < semi[w])
                    semi[w] = semi[u];
            }
            bucketNext[w] = bucket[semi[w]];
            bucket[semi[w]] = w;
            ancestor[w] = parent[w];
            for (int v = bucket[parent[w]]; v >= 0; v = bucketNext[v]) {
                int u = eval(v, ancestor, label, semi, stack);
                dom[v] = semi[u] < semi[v] ? u : parent[w];
            }
            bucket[parent[w]] = -1;
        }
        int[] result = new int[n];
        for (int w = 1; w < count; w++) {
            if (dom[w] != semi[w])
                dom[w] = dom[dom[w]];
            result[order[w]] = dom[w] == 0 ? -1 : order[dom[w]];
        }
        return result;
    }

    /** The node of least semi number on v's path in the forest, compressing the path on the way. */
    private static int eval(int v, int[] ancestor, int[] label, int[] semi, int[] stack) {
        if (ancestor[v] < 0)
            return v;
        int top = 0;
        for (int x = v; ancestor[ancestor[x]] >= 0; x = ancestor[x])
            stack[top++] = x;
        while (top > 0) {
            int x = stack[--top];
            int a = ancestor[x];
            if (semi[label[a]] < semi[label[x]])
                label[x] = label[a];
            ancestor[x] = ancestor[a];
        }
        return label[v];
    }

    private static int rootType(String kind) {
        switch (kind) {
            case GCRoot.JNI_GLOBAL : return GCRootInfo.Type.NATIVE_STATIC;
            case GCRoot.JNI_LOCAL : return GCRootInfo.Type.NATIVE_LOCAL;
            case GCRoot.JAVA_FRAME : return GCRootInfo.Type.JAVA_LOCAL;
            case GCRoot.NATIVE_STACK : return GCRootInfo.Type.NATIVE_STACK;
            case GCRoot.STICKY_CLASS : return GCRootInfo.Type.SYSTEM_CLASS;
            case GCRoot.THREAD_BLOCK : return GCRootInfo.Type.THREAD_BLOCK;
            case GCRoot.MONITOR_USED : return GCRootInfo.Type.BUSY_MONITOR;
            case GCRoot.THREAD_OBJECT : return GCRootInfo.Type.THREAD_OBJ;
            default : return GCRootInfo.Type.UNKNOWN;
        }
    }

    private interface ReferenceVisitor {
        /** name is null for an array element, which index then tells. */
        void visit(long address, String name, int index);
    }

    /** An object's class, then a class's super class and statics, an array's elements or an instance's fields. */
    private void forEachReference(Instance instance, ReferenceVisitor visitor) {
        visitor.visit(instance.getJavaClass().getJavaClassId(), "<class>", 0);
        JavaClass asClass = "java.lang.Class".equals(instance.getJavaClass().getName())
                ? heap.getJavaClassByID(instance.getInstanceId()) : null;
        List<FieldValue> fields;
        if (asClass != null) {
            if (asClass.getSuperClass() != null)
                visitor.visit(asClass.getSuperClass().getJavaClassId(), "<super>", 0);
            fields = asClass.getStaticFieldValues();
        } else if (instance instanceof ObjectArrayInstance) {
            List<Long> elements = ((ObjectArrayInstance) instance).getValueIDs();
            for (int k = 0; k < elements.size(); k++) {
                if (elements.get(k) != 0)
                    visitor.visit(elements.get(k), null, k);
            }
            return;
        } else {
            fields = instance.getFieldValues();
        }
        for (FieldValue field : fields) {
            if (field instanceof ObjectFieldValue && ((ObjectFieldValue) field).getInstanceId() != 0)
                visitor.visit(((ObjectFieldValue) field).getInstanceId(), field.getField().getName(), 0);
        }
    }

    /** References gathered as pairs of ids, then turned into adjacency lists. */
    private static class Edges {
        private int[] from = new int[1024];
        private int[] to = new int[1024];
        private int size;

        void add(int source, int target) {
            if (size == from.length) {
                from = Arrays.copyOf(from, size * 2);
                to = Arrays.copyOf(to, size * 2);
            }
            from[size] = source;
            to[size++] = target;
        }

        /** {start, ids}: the ids listed for node i sit at start[i] to start[i + 1]. */
        int[][] lists(int nodes, boolean reversed) {
            int[] keys = reversed ? to : from;
            int[] values = reversed ? from : to;
            int[] start = new int[nodes + 1];
            for (int k = 0; k < size; k++)
                start[keys[k] + 1]++;
            for (int i = 0; i < nodes; i++)
                start[i + 1] += start[i];
            int[] fill = Arrays.copyOf(start, nodes);
            int[] ids = new int[size];
            for (int k = 0; k < size; k++)
                ids[fill[keys[k]]++] = values[k];
            return new int[][] { start, ids };
        }
    }

    private int check(int objectId) throws SnapshotException {
        if (objectId < 0 || objectId >= addresses.length)
            throw new SnapshotException("No object with id " + objectId);
        return objectId;
    }

    private static int[] list(int[][] lists, int index) {
        return Arrays.copyOfRange(lists[1], lists[0][index], lists[0][index + 1]);
    }

    @Override
    public SnapshotInfo getSnapshotInfo() {
        return info;
    }

    @Override
    public int mapAddressToId(long address) {
        // An unknown address gives the negative result of the binary search here, where MAT throws
        // SnapshotException. The constructor relies on that negative value to skip classes that
        // were not kept.
        return Arrays.binarySearch(addresses, address);
    }

    @Override
    public long mapIdToAddress(int objectId) throws SnapshotException {
        return addresses[check(objectId)];
    }

    @Override
    public IObject getObject(int objectId) throws SnapshotException {
        check(objectId);
        if (classes.containsKey(objectId))
            return classes.get(objectId);
        Instance instance = heap.getInstanceByID(addresses[objectId]);
        if (instance instanceof ObjectArrayInstance)
            return new ObjectArrayImpl(objectId);
        // A primitive array comes back as a plain IObject here, where MAT gives an IPrimitiveArray
        // with its values.
        if (instance instanceof PrimitiveArrayInstance)
            return new ObjectImpl(objectId);
        if (classes.get(classIds[objectId]).isSubclassOf("java.lang.ClassLoader"))
            return new ClassLoaderImpl(objectId);
        return new InstanceImpl(objectId);
    }

    @Override
    public IClass getClassOf(int objectId) throws SnapshotException {
        return classes.get(classIds[check(objectId)]);
    }

    @Override
    public Collection<IClass> getClasses() {
        return Collections.unmodifiableCollection(classes.values());
    }

    @Override
    public Collection<IClass> getClassesByName(Pattern namePattern, boolean includeSubClasses) {
        Set<IClass> result = new LinkedHashSet<>();
        for (ClassImpl clazz : classes.values()) {
            if (namePattern.matcher(clazz.getName()).matches())
                addClass(result, clazz, includeSubClasses);
        }
        return result;
    }

    @Override
    public Collection<IClass> getClassesByName(String name, boolean includeSubClasses) {
        return getClassesByName(Pattern.compile(Pattern.quote(name)), includeSubClasses);
    }

    private static void addClass(Set<IClass> result, IClass clazz, boolean withSubclasses) {
        if (result.add(clazz) && withSubclasses) {
            for (IClass subclass : clazz.getSubclasses())
                addClass(result, subclass, true);
        }
    }

    @Override
    public boolean isArray(int objectId) {
        return classes.get(classIds[objectId]).isArrayType();
    }

    @Override
    public long getHeapSize(int objectId) throws SnapshotException {
        return sizes[check(objectId)];
    }

    @Override
    public long getRetainedHeapSize(int objectId) throws SnapshotException {
        return retained[check(objectId)];
    }

    @Override
    public int[] getOutboundReferentIds(int objectId) throws SnapshotException {
        return list(outbound, check(objectId));
    }

    @Override
    public int[] getInboundRefererIds(int objectId) throws SnapshotException {
        return list(inbound, check(objectId));
    }

    @Override
    public int[] getGCRoots() {
        return gcRoots.keySet().stream().mapToInt(Integer::intValue).sorted().toArray();
    }

    @Override
    public boolean isGCRoot(int objectId) {
        return gcRoots.containsKey(objectId);
    }

    @Override
    public GCRootInfo[] getGCRootInfo(int objectId) throws SnapshotException {
        check(objectId);
        return gcRoots.get(objectId);
    }

    @Override
    public int getImmediateDominatorId(int objectId) throws SnapshotException {
        return dominators[check(objectId)];
    }

    @Override
    public int[] getImmediateDominatedIds(int objectId) throws SnapshotException {
        if (objectId == -1)
            return list(dominated, addresses.length);
        return list(dominated, check(objectId));
    }

    @Override
    public int[] getTopAncestorsInDominatorTree(int[] objectIds, IProgressListener listener) throws SnapshotException {
        BitSet given = new BitSet(addresses.length);
        for (int id : objectIds) {
            check(id);
            given.set(id);
        }
        return IntStream.of(objectIds).filter(id -> {
            for (int dominator = dominators[id]; dominator >= 0; dominator = dominators[dominator]) {
                if (given.get(dominator))
                    return false;
            }
            return true;
        }).toArray();
    }

    /** hprof-heap has nothing to close: the file is let go with the parsed heap. */
    @Override
    public void dispose() {
        heap = null;
    }

    private class ObjectImpl implements IObject {

        final int id;

        ObjectImpl(int id) {
            this.id = id;
        }

        Instance instance() {
            return heap.getInstanceByID(addresses[id]);
        }

        @Override
        public int getObjectId() {
            return id;
        }

        @Override
        public long getObjectAddress() {
            return addresses[id];
        }

        @Override
        public IClass getClazz() {
            return classes.get(classIds[id]);
        }

        @Override
        public long getUsedHeapSize() {
            return sizes[id];
        }

        @Override
        public long getRetainedHeapSize() {
            return retained[id];
        }

        @Override
        public String getTechnicalName() {
            return getClazz().getName() + " @ 0x" + Long.toHexString(addresses[id]);
        }

        @Override
        public String getClassSpecificName() {
            ClassImpl clazz = classes.get(classIds[id]);
            // Only strings and threads get a class-specific name here; MAT resolves such names for
            // many more classes.
            if ("java.lang.String".equals(clazz.getName()))
                return HeapWalker.stringValue(instance());
            if (clazz.isSubclassOf("java.lang.Thread")) {
                Object name = instance().getValueOfField("name");
                return name instanceof Instance ? HeapWalker.stringValue((Instance) name) : null;
            }
            return null;
        }

        @Override
        public String getDisplayName() {
            String name = getClassSpecificName();
            return name == null ? getTechnicalName() : getTechnicalName() + "  " + name;
        }

        @Override
        public List<NamedReference> getOutboundReferences() {
            List<NamedReference> references = new ArrayList<>();
            forEachReference(instance(), (address, name, index) -> references.add(
                    new NamedReference(HprofSnapshot.this, address, name != null ? name : "[" + index + "]")));
            return references;
        }

        @Override
        public GCRootInfo[] getGCRootInfo() {
            return gcRoots.get(id);
        }

        @Override
        public Object resolveValue(String field) throws SnapshotException {
            // Only a single field name is looked up here; MAT's resolveValue also follows a dotted
            // path of fields.
            Object value = instance().getValueOfField(field);
            if (!(value instanceof Instance))
                return value;
            int target = mapAddressToId(((Instance) value).getInstanceId());
            return target < 0 ? null : getObject(target);
        }
    }

    private static final Map<String, Function<String, Object>> PRIMITIVES = Map.of("boolean", Boolean::valueOf,
            "char", text -> text.charAt(0), "byte", Byte::valueOf, "short", Short::valueOf, "int", Integer::valueOf,
            "long", Long::valueOf, "float", Float::valueOf, "double", Double::valueOf);

    /** Fields with their values: a boxed primitive, a reference, or null. */
    private List<Field> fields(List<FieldValue> values) {
        List<Field> fields = new ArrayList<>();
        for (FieldValue value : values) {
            long address = value instanceof ObjectFieldValue ? ((ObjectFieldValue) value).getInstanceId() : 0;
            fields.add(new Field(value.getField().getName(), value instanceof ObjectFieldValue
                    ? (address == 0 ? null : new ObjectReference(this, address))
                    : PRIMITIVES.get(value.getField().getType().getName()).apply(value.getValue())));
        }
        return fields;
    }

    private class InstanceImpl extends ObjectImpl implements IInstance {

        InstanceImpl(int id) {
            super(id);
        }

        @Override
        public List<Field> getFields() {
            return fields(instance().getFieldValues());
        }
    }

    private class ClassLoaderImpl extends InstanceImpl implements IClassLoader {

        ClassLoaderImpl(int id) {
            super(id);
        }
    }

    private class ObjectArrayImpl extends ObjectImpl implements IObjectArray {

        ObjectArrayImpl(int id) {
            super(id);
        }

        @Override
        public int getLength() {
            return ((ObjectArrayInstance) instance()).getLength();
        }

        @Override
        public long[] getReferenceArray(int offset, int length) {
            return ((ObjectArrayInstance) instance()).getValueIDs().subList(offset, offset + length).stream()
                    .mapToLong(Long::longValue).toArray();
        }
    }

    private class ClassImpl extends ObjectImpl implements IClass {

        final JavaClass javaClass;
        ClassImpl superClass;
        final List<IClass> subclasses = new ArrayList<>();

        ClassImpl(int id, JavaClass javaClass) {
            super(id);
            this.javaClass = javaClass;
        }

        boolean isSubclassOf(String name) {
            for (ClassImpl clazz = this; clazz != null; clazz = clazz.superClass) {
                if (clazz.getName().equals(name))
                    return true;
            }
            return false;
        }

        @Override
        public String getTechnicalName() {
            return "class " + getName() + " @ 0x" + Long.toHexString(addresses[id]);
        }

        @Override
        public String getName() {
            return javaClass.getName();
        }

        @Override
        public boolean isArrayType() {
            return javaClass.isArray();
        }

        @Override
        public boolean hasSuperClass() {
            return superClass != null;
        }

        @Override
        public IClass getSuperClass() {
            return superClass;
        }

        @Override
        public List<IClass> getSubclasses() {
            return subclasses;
        }

        @Override
        public int[] getObjectIds() {
            return list(instancesByClass, id);
        }

        @Override
        public List<Field> getStaticFields() {
            return fields(javaClass.getStaticFieldValues());
        }
    }
}
