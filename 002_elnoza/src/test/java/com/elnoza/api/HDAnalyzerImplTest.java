/*
 * Runs the analyzer's queries against one heap dump, opened once for the whole class, and checks
 * each view: dominator tree, references, histogram, inspector, paths to GC roots and thread
 * lookup. Setup finds the holder, the node it refers to through its first field, and the thread
 * named eat-worker, and every test builds on those three ids. Helpers fetch a class's instances,
 * ask for a whole result in one page and pick the first row that passes a test.
 */
package com.elnoza.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.model.IClass;
import org.eclipse.mat.snapshot.model.IObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.elnoza.model.common.JavaObject;
import com.elnoza.model.common.Response;
import com.elnoza.model.dominatortree.DominatorTreeData;
import com.elnoza.model.dominatortree.Grouping;
import com.elnoza.model.histogram.HistogramData;
import com.elnoza.model.histogram.HistogramGroupType;
import com.elnoza.model.inspector.AttributeWrapper;
import com.elnoza.model.leaksuspect.CommonPath;
import com.elnoza.model.leaksuspect.ShortestPath;
import com.elnoza.util.Helper;
import com.elnoza.util.entity.Order;
import com.elnoza.util.entity.PaginationRequest;

class HDAnalyzerImplTest {

    /**
     * Binary name of the nested class, with $ before Node; this is why the searches below use a
     * dot or an escaped $ to match it.
     */
    static final String NODE = HeapDumpFixture.Node.class.getName();
    static final HDAnalyzer analyzer = new HDAnalyzerImpl();
    static ISnapshot snapshot;
    static int holder;
    static int firstNode;
    static int worker;

    @BeforeAll
    static void openDump(@TempDir Path dir) throws Exception {
        snapshot = HeapDumpFixture.open(dir);
        holder = instances(HeapDumpFixture.Holder.class.getName())[0];
        // firstNode is the object holder refers to through the field named first, found by the
        // prefix of its outbound rows.
        firstNode = row(analyzer.getOutboundOfObject(snapshot, holder, all()), o -> "first".equals(o.getPrefix()))
                .getObjectId();
        // If several threads carry that name, the last one found wins; if none does, worker stays
        // 0.
        for (int id : instances("java.lang.Thread"))
            if ("eat-worker".equals(snapshot.getObject(id).getClassSpecificName()))
                worker = id;
    }

    static int[] instances(String className) throws Exception {
        // Passing false leaves out subclasses, and the first class found with that name supplies
        // the ids.
        return snapshot.getClassesByName(className, false).iterator().next().getObjectIds();
    }

    static PaginationRequest all() {
        // Page 1 of 100000 rows with no order, column or search returns every row in the result's
        // own order.
        return new PaginationRequest(1, 100000, null, null, null);
    }

    static <T> T row(List<T> rows, Predicate<T> test) {
        // orElseThrow fails the test with NoSuchElementException when no row passes.
        return rows.stream().filter(test).findFirst().orElseThrow();
    }

    static <T> T row(Response<T> response, Predicate<T> test) {
        return row(response.getResults(), test);
    }

    @Test
    void dominatorTreeRootsAreSortedPagedAndSearchedAndChildrenFoundThroughTheIdPath() throws Exception {
        List<? extends DominatorTreeData> top = analyzer.getDominatorTreeRoots(snapshot, Grouping.NONE, null,
                new PaginationRequest(1, 4, Order.DESC, "retainedSize", null)).getResults();
        assertEquals(4, top.size());
        for (int i = 1; i < top.size(); i++)
            assertTrue(top.get(i - 1).getRetainedSize() >= top.get(i).getRetainedSize());
        // Page 2 of size 2 starts at overall row (2 - 1) * 2 = 2, the third row of the four-row
        // first page.
        List<? extends DominatorTreeData> second = analyzer.getDominatorTreeRoots(snapshot, Grouping.NONE, null,
                new PaginationRequest(1 + 1, 2, Order.DESC, "retainedSize", null)).getResults();
        assertEquals(top.get(2).getObjectId(), second.get(0).getObjectId());

        // The lowercase pattern must hit java.lang.Thread and nothing else, so matching ignores
        // case and the trailing $ keeps out longer names that begin with Thread.
        Response<? extends DominatorTreeData> threads = analyzer.getDominatorTreeRoots(snapshot, Grouping.BY_CLASS,
                null, new PaginationRequest(1, 10, null, null, "lang.thread$"));
        assertEquals(1, threads.getTotal());
        assertEquals("java.lang.Thread", threads.getResults().get(0).getLabel());

        List<Integer> path = new ArrayList<>();
        // Walks up from holder through immediate dominators until a negative id ends the chain;
        // reversing the list puts the topmost dominator first and holder last.
        for (int id = holder; id >= 0; id = snapshot.getImmediateDominatorId(id))
            path.add(id);
        Collections.reverse(path);
        DominatorTreeData node = row(analyzer.getDominatorTreeChildren(snapshot, holder, path, Grouping.NONE, all(), 0,
                false), d -> d.getObjectId() == firstNode);
        assertEquals("first", node.getPrefix());
        assertTrue(node.getRetainedSize() > 3000, "the first node keeps all three payloads alive");
    }

    @Test
    void referencesNameTheReferringFieldAndTheGCRoot() throws Exception {
        assertTrue(row(analyzer.getOutboundOfObject(snapshot, holder, all()), o -> o.getObjectId() == firstNode)
                .getLabel().startsWith(NODE));
        assertEquals("first", row(analyzer.getInboundOfObject(snapshot, firstNode, all()),
                o -> o.getObjectId() == holder).getPrefix());
        // Among the rows returned for holder, the one prefixed ROOT is the Holder class object
        // itself.
        assertEquals(HeapDumpFixture.Holder.class.getName(), ((IClass) snapshot.getObject(
                row(analyzer.getChildrenInboundOfObject(snapshot, holder, all(), null),
                        o -> "ROOT".equals(o.getPrefix())).getObjectId())).getName());

        // Follows the thread's name field to its value, then checks the way back: the thread's
        // inbound row must carry GC root types in its suffix.
        int name = row(analyzer.getOutboundOfObject(snapshot, worker, all()), o -> "name".equals(o.getPrefix()))
                .getObjectId();
        JavaObject thread = row(analyzer.getInboundOfObject(snapshot, name, all()), o -> o.getObjectId() == worker);
        assertFalse(thread.getSuffix().isEmpty());
    }

    @Test
    void histogramByClassAndByPackageAndThePackagesChildren() {
        // The "." in the pattern matches the $ of HeapDumpFixture$Node.
        HistogramData nodes = analyzer.computeHistogramInfo(snapshot, HistogramGroupType.BY_CLASS, null,
                new PaginationRequest(1, 10, null, null, "fixture.node$")).getResults().get(0);
        assertEquals(3, nodes.getNumberOfObjects());
        assertTrue(nodes.getRetainedSize() > 3000 && nodes.getRetainedSize() >= nodes.getShallowSize());

        // Package rows have no object behind them and carry Helper.ILLEGAL_OBJECT_ID.
        assertEquals(Helper.ILLEGAL_OBJECT_ID, row(analyzer.computeHistogramInfo(snapshot,
                HistogramGroupType.BY_PACKAGE, null, all()), h -> "com".equals(h.getLabel())).getObjectId());
        // A package's children are requested by its full name with ILLEGAL_OBJECT_ID as the id;
        // the node class row inside must retain exactly what the by-class row retains.
        HistogramData inPackage = row(analyzer.getHistogramChildrenInfo(snapshot, Helper.ILLEGAL_OBJECT_ID,
                "com.elnoza.api", HistogramGroupType.BY_PACKAGE, all()), h -> NODE.equals(h.getLabel()));
        assertEquals(nodes.getRetainedSize(), inPackage.getRetainedSize());
    }

    @Test
    void inspectorListsFieldsWithValuesAndRejectsABadId() {
        List<AttributeWrapper> fields = analyzer.getInspectorAttributes(snapshot, holder, all(), 0).getResults();
        assertEquals("3", row(fields, f -> "count".equals(f.getName())).getValue());
        assertEquals("holder", row(fields, f -> "name".equals(f.getName())).getValue());
        // An id beyond the snapshot's objects yields an error message in the response rather than
        // an exception.
        assertEquals(Helper.INVALID_OBJECT_ID,
                analyzer.getInspectorAttributes(snapshot, Integer.MAX_VALUE, all(), 0).getMessage());
    }

    @Test
    void pathsFromGCRootsAndMergedPathsWithExcludedReferences() throws Exception {
        // The first row is the queried node, and the loop follows first children until children is
        // null.
        ShortestPath path = analyzer.getPathToGCRoots(snapshot, firstNode, 0, 10).getResults().get(0);
        assertEquals(firstNode, path.getObjectId());
        while (path.getChildren() != null)
            path = path.getChildren().get(0);
        assertTrue(path.isGCRoot());

        int nodeClass = snapshot.getClassOf(firstNode).getObjectId();
        // Merged paths for every instance of the node class; each top-level row must be a GC root.
        List<CommonPath> merged = analyzer.getRootsOfMergePathToGCRootsByClassId(snapshot, nodeClass, null, all())
                .getResults();
        assertFalse(merged.isEmpty());
        assertTrue(merged.stream().allMatch(CommonPath::isgCRoot));
        // Excluding Holder's field first, with the nested-class $ escaped for the pattern, cuts
        // every path, so no rows remain.
        assertEquals(0, analyzer.getRootsOfMergePathToGCRootsByClassId(snapshot, nodeClass,
                List.of(HeapDumpFixture.Holder.class.getName().replace("$", "\\$") + ":first"), all()).getTotal());
    }

    @Test
    void threadFoundByNameAndTechnicalName() throws Exception {
        IObject thread = snapshot.getObject(worker);
        // Both the thread name and the technical name must match; a wrong technical name gives
        // ILLEGAL_OBJECT_ID.
        assertEquals(worker, analyzer.getThreadObjectId(snapshot, "eat-worker", thread.getTechnicalName()));
        assertEquals(Helper.ILLEGAL_OBJECT_ID, analyzer.getThreadObjectId(snapshot, "eat-worker", "other"));
    }
}
