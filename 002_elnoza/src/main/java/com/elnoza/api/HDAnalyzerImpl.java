/*
 * Answers heap dump questions in two ways. Some come straight from the snapshot: object fields,
 * references, classes and sizes. Others run the snapshot's named queries merge_shortest_paths,
 * path2gc and dominator_tree through Helper.executeCmd and turn their result trees into model
 * rows. Most list answers go through page, which filters rows by the request's search text, sorts
 * them by a column found in the per-type comparator map and cuts out the requested page; paths to
 * GC roots are instead paged per object by start and count. Failures are logged and answered with
 * NO_DATA, and a bad id or request gets INVALID_OBJECT_ID or INVALID_REQUEST.
 */
package com.elnoza.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.mat.SnapshotException;
import org.eclipse.mat.query.Bytes;
import org.eclipse.mat.query.IResultTree;
import org.eclipse.mat.query.refined.RefinedTree;
import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.model.Field;
import org.eclipse.mat.snapshot.model.IClass;
import org.eclipse.mat.snapshot.model.IInstance;
import org.eclipse.mat.snapshot.model.IObject;
import org.eclipse.mat.snapshot.model.ObjectReference;
import org.eclipse.mat.util.VoidProgressListener;

import com.elnoza.model.common.JavaObject;
import com.elnoza.model.common.Response;
import com.elnoza.model.dominatortree.ClassDTData;
import com.elnoza.model.dominatortree.DominatorTreeData;
import com.elnoza.model.dominatortree.Grouping;
import com.elnoza.model.histogram.HistogramData;
import com.elnoza.model.histogram.HistogramGroupType;
import com.elnoza.model.inspector.AttributeWrapper;
import com.elnoza.model.leaksuspect.CommonPath;
import com.elnoza.model.leaksuspect.ShortestPath;
import com.elnoza.util.Helper;
import com.elnoza.util.Searchable;
import com.elnoza.util.entity.Order;
import com.elnoza.util.entity.PaginationRequest;
import com.renvalor.util.ExceptionUtil;

/**
 * The analyses of a parsed heap dump, through the snapshot's API, its queries and Helper's builders.
 */
public class HDAnalyzerImpl implements HDAnalyzer {

    private static final Logger s_logger = LogManager.getLogger(HDAnalyzerImpl.class);

    /**
     * Column names a request may sort by, each with its key; page leaves rows unsorted for a name
     * missing here. ClassDTData rows sort through these same DominatorTreeData keys.
     */
    private static final Map<String, Comparator<DominatorTreeData>> DT_COLUMNS = Map.of(
            "label", Comparator.comparing(DominatorTreeData::getLabel),
            "shallowSize", Comparator.comparingLong(DominatorTreeData::getShallowSize),
            "retainedSize", Comparator.comparingLong(DominatorTreeData::getRetainedSize));

    private static final Map<String, Comparator<JavaObject>> JAVA_OBJECT_COLUMNS = Map.of(
            "label", Comparator.comparing(JavaObject::getLabel),
            "shallowSize", Comparator.comparingLong(JavaObject::getShallowSize),
            "retainedSize", Comparator.comparingLong(JavaObject::getRetainedSize));

    /**
     * The histogram adds numberOfObjects to the sortable columns.
     */
    private static final Map<String, Comparator<HistogramData>> HISTOGRAM_COLUMNS = Map.of(
            "label", Comparator.comparing(HistogramData::getLabel),
            "numberOfObjects", Comparator.comparingLong(HistogramData::getNumberOfObjects),
            "shallowSize", Comparator.comparingLong(HistogramData::getShallowSize),
            "retainedSize", Comparator.comparingLong(HistogramData::getRetainedSize));

    @Override
    public Response<AttributeWrapper> getInspectorAttributes(ISnapshot snapshot, int objectId,
            PaginationRequest paginationRequest, double maskPercentage) {
        IObject object;
        try {
            object = snapshot.getObject(objectId);
        } catch (Exception e) {
            // Any failure to load the object is answered as an invalid id, without a log entry.
            return answer(Helper.INVALID_OBJECT_ID);
        }
        // Any other kind of object, such as an array, keeps the empty list and so gets an empty
        // page.
        List<Field> fields = Collections.emptyList();
        if (object instanceof IInstance)
            fields = ((IInstance) object).getFields();
        else if (object instanceof IClass)
            fields = ((IClass) object).getStaticFields();
        List<AttributeWrapper> attributes = new ArrayList<>(fields.size());
        for (Field field : fields) {
            Object value = field.getValue();
            // A reference field shows the referenced object's label; other values go through
            // String.valueOf, so a null value reads "null".
            String text = (value instanceof ObjectReference)
                    ? Helper.getObjectLabelByAddress(((ObjectReference) value).getObjectAddress(), snapshot)
                    : String.valueOf(value);
            // Masking comes after rendering, so the labels of referenced objects are masked as
            // well.
            attributes.add(new AttributeWrapper(field.getName(), Helper.maskValue(maskPercentage, text)));
        }
        // With no comparators, the attributes can be searched and paged but keep their field
        // order.
        return page(attributes, paginationRequest, Collections.emptyMap());
    }

    @Override
    public Response<CommonPath> getRootsOfMergePathToGCRootsByClassId(ISnapshot snapshot, int classId,
            List<String> excludes, PaginationRequest paginationRequest) {
        try {
            // An id that is not a class fails the cast; the exception is caught below and answered
            // with NO_DATA.
            IClass clazz = (IClass) snapshot.getObject(classId);
            Map<String, Object> args = new HashMap<>();
            // Every instance of the class is a start object of the merged paths.
            args.put("objects", Helper.buildHeapObjectArgument(clazz.getObjectIds()));
            args.put("excludes", Helper.convert(snapshot, excludes));
            RefinedTree tree = Helper.executeCmd(snapshot, "merge_shortest_paths", args);
            List<CommonPath> roots = new ArrayList<>();
            for (Object row : tree.getElements())
                roots.add(Helper.buildCommonPath(snapshot, tree, row));
            return page(roots, paginationRequest, Collections.emptyMap());
        } catch (Exception e) {
            return failed("merged paths to GC roots of class " + classId, e);
        }
    }

    @Override
    public Response<ShortestPath> getPathToGCRoots(ISnapshot snapshot, int objectId, int start, int numberOfPaths) {
        try {
            Map<String, Object> args = new HashMap<>();
            args.put("object", snapshot.getObject(objectId));
            RefinedTree tree = Helper.executeCmd(snapshot, "path2gc", args);
            List<ShortestPath> rows = new ArrayList<>();
            // total counts every path of every row, not just those kept, so the caller learns how
            // many remain to fetch.
            long total = 0;
            for (Object row : tree.getElements()) {
                ShortestPath path = Helper.buildShortestPath(snapshot, tree, row);
                List<ShortestPath> paths = path.getChildren();
                if (paths != null) {
                    total += paths.size();
                    // Both bounds are clamped: with 8 paths, start 5 and numberOfPaths 10 keep
                    // paths 5 to 7, and start 9 keeps none. The copy keeps the row from holding a
                    // view of the full list.
                    int from = Math.min(start, paths.size());
                    int to = Math.min(from + numberOfPaths, paths.size());
                    path.setChildren(new ArrayList<>(paths.subList(from, to)));
                }
                rows.add(path);
            }
            // No search, sort or page request applies here; start and numberOfPaths do the paging.
            return new Response<>(rows, total, Helper.SUCCESS_MSG);
        } catch (Exception e) {
            return failed("paths to GC roots of " + objectId, e);
        }
    }

    @Override
    public Response<? extends DominatorTreeData> getDominatorTreeRoots(ISnapshot snapshot, Grouping groupBy,
            String hdFilePath, PaginationRequest paginationRequest) {
        try {
            // The tree is computed anew for each request; nothing is kept between calls.
            IResultTree tree = dominatorTree(snapshot, groupBy);
            return page(dominatorRows(snapshot, tree, tree.getElements(), groupBy), paginationRequest, DT_COLUMNS);
        } catch (Exception e) {
            return failed("dominator tree", e);
        }
    }

    @Override
    public Response<? extends DominatorTreeData> getDominatorTreeChildren(ISnapshot snapshot, int objectId,
            List<Integer> idPathInResultTree, Grouping groupBy, PaginationRequest paginationRequest, int level,
            boolean isRoot) {
        try {
            IResultTree tree = dominatorTree(snapshot, groupBy);
            // The id path leads from a root down to the row to expand in this fresh tree; when it
            // leads nowhere, the request is invalid.
            Object row = Helper.fetchObjectInResultTree(tree, idPathInResultTree);
            if (row == null)
                return answer(Helper.INVALID_REQUEST);
            return page(dominatorRows(snapshot, tree, tree.getChildren(row), groupBy), paginationRequest, DT_COLUMNS);
        } catch (Exception e) {
            return failed("dominator tree children of " + idPathInResultTree, e);
        }
    }

    @Override
    public Response<JavaObject> getOutboundOfObject(ISnapshot snapshot, int objectId,
            PaginationRequest paginationRequest) {
        return references(snapshot, objectId, paginationRequest, true);
    }

    @Override
    public Response<JavaObject> getInboundOfObject(ISnapshot snapshot, int objectId,
            PaginationRequest paginationRequest) {
        return references(snapshot, objectId, paginationRequest, false);
    }

    @Override
    public Response<JavaObject> getChildrenInboundOfObject(ISnapshot snapshot, int objectId,
            PaginationRequest paginationRequest, List<Integer> idPathInResultTree) {
        // Answers the inbound references of objectId exactly as getInboundOfObject does.
        return references(snapshot, objectId, paginationRequest, false);
    }

    @Override
    public Response<HistogramData> computeHistogramInfo(ISnapshot snapshot, HistogramGroupType groupBy,
            String hdFilePath, PaginationRequest paginationRequest) {
        // An empty package name matches every class, so this lists the top level.
        return histogram(snapshot, groupBy, Helper.EMPTY_STRING, paginationRequest);
    }

    @Override
    public Response<HistogramData> getHistogramChildrenInfo(ISnapshot snapshot, int objectId, String packageName,
            HistogramGroupType groupBy, PaginationRequest paginationRequest) {
        // Only a package row has children: a class row of either grouping has none.
        if (groupBy != HistogramGroupType.BY_PACKAGE)
            return answer(Helper.INVALID_REQUEST);
        return histogram(snapshot, groupBy, packageName, paginationRequest);
    }

    @Override
    public int getThreadObjectId(ISnapshot snapshot, String threadName, String objectName) {
        try {
            // true takes in subclasses of the class named by Helper.CLASS_THREAD as well.
            for (IClass clazz : snapshot.getClassesByName(Helper.CLASS_THREAD, true)) {
                for (int id : clazz.getObjectIds()) {
                    IObject thread = snapshot.getObject(id);
                    // Both names must match; the first such thread found wins.
                    if (threadName.equals(thread.getClassSpecificName())
                            && objectName.equals(thread.getTechnicalName()))
                        return id;
                }
            }
        } catch (SnapshotException e) {
            // A snapshot failure is logged and ends like no match, with ILLEGAL_OBJECT_ID.
            s_logger.error("Failed to find thread " + threadName + ": " + ExceptionUtil.getDetails(e));
        }
        return Helper.ILLEGAL_OBJECT_ID;
    }

    private static IResultTree dominatorTree(ISnapshot snapshot, Grouping groupBy) throws SnapshotException {
        Map<String, Object> args = new HashMap<>();
        // The enum constant's name becomes the query's groupby argument.
        args.put("groupby", groupBy.name());
        return Helper.executeCmd(snapshot, "dominator_tree", args);
    }

    private static List<DominatorTreeData> dominatorRows(ISnapshot snapshot, IResultTree tree, List<?> elements,
            Grouping groupBy) throws SnapshotException {
        List<DominatorTreeData> rows = new ArrayList<>(elements.size());
        for (Object element : elements) {
            int id = tree.getContext(element).getObjectId();
            // The column layouts differ. Grouped by class they are label, object count, shallow,
            // retained and percentage; otherwise they are label, shallow, retained and percentage.
            // A cast that does not fit throws, and the caller answers NO_DATA.
            if (groupBy == Grouping.BY_CLASS) {
                rows.add(new ClassDTData(id, (String) tree.getColumnValue(element, 0),
                        (Integer) tree.getColumnValue(element, 1), bytes(tree, element, 2), bytes(tree, element, 3),
                        (Double) tree.getColumnValue(element, 4)));
            } else {
                rows.add(new DominatorTreeData(id, Helper.decodeUnicodeChar((String) tree.getColumnValue(element, 0)),
                        bytes(tree, element, 1), bytes(tree, element, 2), (Double) tree.getColumnValue(element, 3),
                        Helper.getPrefix(snapshot, id), Helper.getSuffix(snapshot, id)));
            }
        }
        return rows;
    }

    private static long bytes(IResultTree tree, Object row, int column) {
        // Size columns hold Bytes, unwrapped to their long value.
        return ((Bytes) tree.getColumnValue(row, column)).getValue();
    }

    private static Response<JavaObject> references(ISnapshot snapshot, int objectId,
            PaginationRequest paginationRequest, boolean isOutbound) {
        try {
            // An object may refer to the same target through several fields, so repeated ids are
            // dropped and the first occurrence keeps its place. ids.length, the distinct count,
            // goes into every row.
            int[] ids = IntStream.of(isOutbound ? snapshot.getOutboundReferentIds(objectId)
                    : snapshot.getInboundRefererIds(objectId)).distinct().toArray();
            List<JavaObject> rows = new ArrayList<>(ids.length);
            for (int id : ids)
                rows.add(Helper.createIOJavaObject(snapshot, id, objectId, isOutbound, ids.length));
            return page(rows, paginationRequest, JAVA_OBJECT_COLUMNS);
        } catch (Exception e) {
            return failed((isOutbound ? "outbound" : "inbound") + " references of " + objectId, e);
        }
    }

    /*
     * The histogram rows below a package ("" for the top): by class, one row a class; by package,
     * one row for each sub-package (its full name as label) and each class directly in the package.
     */
    private static Response<HistogramData> histogram(ISnapshot snapshot, HistogramGroupType groupBy,
            String packageName, PaginationRequest paginationRequest) {
        try {
            // The trailing dot keeps package com.a from matching the classes of com.ab; the empty
            // name matches all.
            String prefix = packageName.isEmpty() ? packageName : packageName + ".";
            // A TreeMap gives the package rows in name order, after the class rows, until page
            // sorts them.
            Map<String, List<IClass>> packages = new TreeMap<>();
            List<HistogramData> rows = new ArrayList<>();
            for (IClass clazz : snapshot.getClasses()) {
                String name = clazz.getName();
                if (!name.startsWith(prefix))
                    continue;
                // A further dot after the prefix means the class lies in a sub-package. Under
                // com.x, com.x.y.Z goes to sub-package com.x.y, while com.x.Z gets its own row.
                int dot = name.indexOf('.', prefix.length());
                if (groupBy == HistogramGroupType.BY_PACKAGE && dot >= 0)
                    packages.computeIfAbsent(name.substring(0, dot), p -> new ArrayList<>()).add(clazz);
                else
                    rows.add(histogramRow(snapshot, clazz.getObjectId(), name, List.of(clazz)));
            }
            for (Map.Entry<String, List<IClass>> entry : packages.entrySet())
                rows.add(histogramRow(snapshot, Helper.ILLEGAL_OBJECT_ID, entry.getKey(), entry.getValue()));
            return page(rows, paginationRequest, HISTOGRAM_COLUMNS);
        } catch (Exception e) {
            return failed("histogram " + groupBy + " " + packageName, e);
        }
    }

    private static HistogramData histogramRow(ISnapshot snapshot, int objectId, String label, List<IClass> classes)
            throws SnapshotException {
        List<int[]> idsOfClasses = new ArrayList<>();
        for (IClass clazz : classes)
            idsOfClasses.add(clazz.getObjectIds());
        // All instances of all the row's classes, in one array.
        int[] ids = idsOfClasses.stream().flatMapToInt(IntStream::of).toArray();
        long shallowSize = 0;
        for (int id : ids)
            shallowSize += snapshot.getHeapSize(id);
        // The objects that others of the set keep alive are in those others' retained size already.
        long retainedSize = 0;
        for (int id : snapshot.getTopAncestorsInDominatorTree(ids, new VoidProgressListener()))
            retainedSize += snapshot.getRetainedHeapSize(id);
        HistogramData row = new HistogramData();
        row.setObjectId(objectId);
        row.setLabel(label);
        // A class without instances counts 0 objects and 0 shallow size.
        row.setNumberOfObjects(ids.length);
        row.setShallowSize(shallowSize);
        row.setRetainedSize(retainedSize);
        return row;
    }

    /* The page the request asks for, of the rows matching its search text, sorted by its column. */
    private static <T extends Searchable> Response<T> page(List<T> rows, PaginationRequest paginationRequest,
            Map<String, ? extends Comparator<? super T>> columns) {
        // Rows are filtered on the request's search text through Helper's predicate over
        // Searchable rows.
        List<T> matched = rows.stream().filter(Helper.<T>createSearchPredicate(paginationRequest.getSearchText()))
                .collect(Collectors.toList());
        String column = paginationRequest.getColumn();
        // No column, or one missing from the map, leaves the rows in their built order.
        Comparator<? super T> comparator = (column == null) ? null : columns.get(column);
        // DESC reverses the comparator; any other order sorts ascending.
        if (comparator != null)
            matched.sort(paginationRequest.getOrder() == Order.DESC ? comparator.reversed() : comparator);
        int pageSize = paginationRequest.getPageSize();
        // Pages count from 1: page 3 of size 20 starts at 40, and with 45 matches it holds rows 40
        // to 44. A page past the end starts at the size and comes back empty.
        int from = Math.min((paginationRequest.getPage() - 1) * pageSize, matched.size());
        List<T> results = new ArrayList<>(matched.subList(from, Math.min(from + pageSize, matched.size())));
        // The total is the number of matches, not of all rows, so the caller counts pages of the
        // filtered view.
        return new Response<>(results, matched.size(), Helper.SUCCESS_MSG);
    }

    private static <T> Response<T> answer(String message) {
        // An empty page with total 0, whose message says why.
        return new Response<>(Collections.emptyList(), 0, message);
    }

    private static <T> Response<T> failed(String what, Exception e) {
        // Failures are logged with their details and answered as NO_DATA instead of being thrown.
        s_logger.error("Failed to compute " + what + ": " + ExceptionUtil.getDetails(e));
        return answer(Helper.NO_DATA);
    }
}
