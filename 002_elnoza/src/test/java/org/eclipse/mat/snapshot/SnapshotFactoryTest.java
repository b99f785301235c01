package org.eclipse.mat.snapshot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.mat.SnapshotException;
import org.eclipse.mat.query.IResultPie;
import org.eclipse.mat.report.QuerySpec;
import org.eclipse.mat.report.SectionSpec;
import org.eclipse.mat.snapshot.model.GCRootInfo;
import org.eclipse.mat.snapshot.model.IClass;
import org.eclipse.mat.snapshot.model.IObject;
import org.eclipse.mat.snapshot.model.NamedReference;
import org.eclipse.mat.snapshot.query.ObjectListResult;
import org.eclipse.mat.snapshot.query.SnapshotQuery;
import org.eclipse.mat.util.VoidProgressListener;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.management.HotSpotDiagnosticMXBean;

class SnapshotFactoryTest {

    static class Holder {
        Object big;
        Node first;
        Object shared;
    }

    static class Node {
        Node next;
    }

    static class Shared {
    }

    /** Run in a child JVM: dumps a holder that alone keeps a big array and two nodes, and shares one object. */
    public static class Dumper {
        public static void main(String[] args) throws Exception {
            Holder holder = new Holder();
            holder.big = new byte[2_000_000];
            holder.first = new Node();
            holder.first.next = new Node();
            holder.shared = new Shared();
            Object[] others = { holder.shared };
            ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(args[0], true);
            System.out.println(holder.first + " " + others.length);
        }
    }

    @TempDir
    static Path dir;
    static ISnapshot snapshot;

    @BeforeAll
    static void dump() throws Exception {
        File file = dir.resolve("graph.hprof").toFile();
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), Dumper.class.getName(), file.getPath()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("dumper.log").toFile()).start();
        assertEquals(0, child.waitFor(), () -> "see " + dir.resolve("dumper.log"));
        snapshot = SnapshotFactory.openSnapshot(file, new HashMap<>(), new VoidProgressListener());
    }

    @AfterAll
    static void dispose() {
        SnapshotFactory.dispose(snapshot);
    }

    private static int only(Class<?> type) throws SnapshotException {
        IClass clazz = snapshot.getClassesByName(type.getName(), false).iterator().next();
        assertEquals(1, clazz.getObjectIds().length);
        return clazz.getObjectIds()[0];
    }

    private static int referent(int objectId, String field) throws SnapshotException {
        return ((IObject) snapshot.getObject(objectId).resolveValue(field)).getObjectId();
    }

    private static Set<Integer> set(int[] ids) {
        return IntStream.of(ids).boxed().collect(Collectors.toSet());
    }

    @Test
    void referencesRootsAndDominators() throws Exception {
        int holder = only(Holder.class);
        int big = referent(holder, "big");
        int first = referent(holder, "first");
        int second = referent(first, "next");
        int shared = only(Shared.class);
        int others = snapshot.getInboundRefererIds(shared)[0] == holder ? snapshot.getInboundRefererIds(shared)[1]
                : snapshot.getInboundRefererIds(shared)[0];
        int holderClass = snapshot.getClassOf(holder).getObjectId();

        assertEquals(Set.of(holderClass, big, first, shared), set(snapshot.getOutboundReferentIds(holder)));
        assertEquals(Set.of("<class>", "big", "first", "shared"), snapshot.getObject(holder).getOutboundReferences()
                .stream().map(NamedReference::getName).collect(Collectors.toSet()));
        assertEquals(Set.of(holder, others), set(snapshot.getInboundRefererIds(shared)));
        assertEquals("java.lang.Object[]", snapshot.getClassOf(others).getName());

        assertTrue(snapshot.isGCRoot(holder));
        assertEquals("Java Local", GCRootInfo.getTypeSetAsString(snapshot.getGCRootInfo(holder)));
        assertNull(snapshot.getGCRootInfo(big));

        assertEquals(-1, snapshot.getImmediateDominatorId(holder));
        assertEquals(holder, snapshot.getImmediateDominatorId(big));
        assertEquals(first, snapshot.getImmediateDominatorId(second));
        assertEquals(-1, snapshot.getImmediateDominatorId(shared), "kept by two GC roots");
        assertArrayEquals(new int[] { second }, snapshot.getImmediateDominatedIds(first));
        long alone = 0;
        for (int id : new int[] { holder, big, first, second })
            alone += snapshot.getHeapSize(id);
        assertEquals(alone, snapshot.getRetainedHeapSize(holder));
        assertTrue(alone > 2_000_000);

        long topLevel = 0;
        for (int id : snapshot.getImmediateDominatedIds(-1))
            topLevel += snapshot.getRetainedHeapSize(id);
        assertEquals(snapshot.getSnapshotInfo().getUsedHeapSize(), topLevel);
    }

    @Test
    void addressesMapToIdsBothWays() throws Exception {
        int holder = only(Holder.class);
        long address = snapshot.mapIdToAddress(holder);
        assertEquals(address, snapshot.getObject(holder).getObjectAddress());
        assertEquals(holder, snapshot.mapAddressToId(address));
        assertTrue(snapshot.mapAddressToId(address + 1) < 0);
        assertThrows(SnapshotException.class, () -> snapshot.getObject(snapshot.getSnapshotInfo().getNumberOfObjects()));
    }

    @Test
    void topConsumersNameTheBiggestObject() throws Exception {
        int holder = only(Holder.class);
        SectionSpec section = (SectionSpec) SnapshotQuery.parse("top_consumers_html", snapshot)
                .execute(new VoidProgressListener());
        QuerySpec overview = (QuerySpec) section.getChildren().get(0);
        assertEquals("Biggest Objects (Overview)", overview.getName());
        List<? extends IResultPie.Slice> slices = ((IResultPie) overview.getResult()).getSlices();
        assertEquals(holder, slices.get(0).getContext().getObjectId());
        assertTrue(slices.get(0).getLabel().startsWith(Holder.class.getName() + " @ 0x"));
        assertNull(slices.get(slices.size() - 1).getContext());

        QuerySpec list = (QuerySpec) section.getChildren().get(1);
        assertEquals("Biggest Objects", list.getName());
        ObjectListResult.Outbound objects = (ObjectListResult.Outbound) list.getResult();
        assertEquals(holder, objects.getContext(objects.getElements().get(0)).getObjectId());
    }

    @Test
    void unreadableFileFails() throws Exception {
        File file = dir.resolve("broken.hprof").toFile();
        Files.writeString(file.toPath(), "JAVA PROFILE 1.0.2 but nothing after it");
        assertThrows(SnapshotException.class, () -> SnapshotFactory.openSnapshot(file, new HashMap<>(),
                new VoidProgressListener()));
        assertThrows(SnapshotException.class, () -> SnapshotFactory.openSnapshot(dir.resolve("missing.hprof").toFile(),
                new HashMap<>(), new VoidProgressListener()));
    }
}
