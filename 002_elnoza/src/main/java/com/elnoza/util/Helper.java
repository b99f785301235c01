/*
 * Gathers static utilities that sit between an Eclipse MAT heap snapshot and the analyzer's
 * response models. Queries are parsed and run through executeCmd, and refined result trees are
 * walked recursively into ShortestPath and CommonPath trees. Each node gets a prefix and a suffix:
 * the prefix names the fields or array slots that link the object to its parent, and the suffix
 * names its GC root types. Thread helpers read thread fields and rewrite thread description HTML.
 * Leak descriptions pass through transformString and then convertBytesToHumanReadable2, which
 * formats sizes with convertSize. All fields are constants, so no method depends on state left by
 * an earlier call.
 */
package com.elnoza.util;

import com.elnoza.api.HDAnalyzer;
import com.elnoza.api.HDAnalyzerImpl;
import com.elnoza.exception.AnalysisException;
import com.elnoza.model.common.JavaObject;
import com.elnoza.model.leaksuspect.CommonPath;
import com.elnoza.model.leaksuspect.ShortestPath;
import com.elnoza.util.entity.PaginationRequest;

import java.lang.reflect.Field;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;
import org.eclipse.mat.SnapshotException;
import org.eclipse.mat.parser.model.XClassHistogramRecord;
import org.eclipse.mat.query.Bytes;
import org.eclipse.mat.query.IContextObject;
import org.eclipse.mat.query.IResult;
import org.eclipse.mat.query.IResultTree;
import org.eclipse.mat.query.refined.RefinedTree;
import org.eclipse.mat.query.results.TextResult;
import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.model.GCRootInfo;
import org.eclipse.mat.snapshot.model.IClass;
import org.eclipse.mat.snapshot.model.IClassLoader;
import org.eclipse.mat.snapshot.model.IObject;
import org.eclipse.mat.snapshot.model.IObjectArray;
import org.eclipse.mat.snapshot.model.NamedReference;
import org.eclipse.mat.snapshot.model.ObjectReference;
import org.eclipse.mat.snapshot.query.IHeapObjectArgument;
import org.eclipse.mat.snapshot.query.Icons;
import org.eclipse.mat.snapshot.query.SnapshotQuery;
import org.eclipse.mat.util.IProgressListener;
import org.eclipse.mat.util.VoidProgressListener;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Holds only static helpers plus one instance overload of $, which needs a Helper object to be
 * called.
 */
public class Helper {

    public static final String INVALID_OBJECT_ID = "Oops! Invalid object id.";
    public static final String INVALID_REQUEST = "Oops! Invalid request.";
    public static final String SUCCESS_MSG = "Successfully retrived data.";
    public static final String NO_DATA = "Sorry! Data not available.";

    public static final String EMPTY_STRING = "";

    /**
     * Sentinel id: fetchObjectId and getThreadId return it on failure, and getPrefix(snapshot,
     * objectId) answers null for it.
     */
    public static final int ILLEGAL_OBJECT_ID = -1;
    /**
     * Codes returned by typeOf; the tests there run class, class loader, array, other, so the
     * first match decides.
     */
    public static final int CLASS_TYPE = 1;
    public static final int CLASS_LOADER_TYPE = 2;
    public static final int ARRAY_TYPE = 3;
    public static final int NORMAL_TYPE = 4;

    /**
     * createSearchPredicate joins these around the search text, giving (?i).*text.*, so that a
     * full-string match still finds the text anywhere, ignoring case.
     */
    public static final String CASE_INSENSITIVE = "(?i)";
    public static final String MATCH_ALL = ".*";

    /**
     * isThreadDescription requires this marker and the two below to all appear, compared
     * case-sensitively.
     */
    private static final String THREAD = "Thread";

    private static final String THREAD_STACKTRACE = "The stacktrace of this Thread is available.";

    private static final String THREAD_STACK_LINK = "See stacktrace";

    /**
     * isThreadObject compares class names against this to decide whether an object is a thread.
     */
    public static final String CLASS_THREAD = "java.lang.Thread";

    /* to execute any query from EAT */
    public static <Res extends IResult> Res executeCmd(ISnapshot snapshot, String command) throws SnapshotException {
        // Parses the command text against the given snapshot and runs it with a listener that
        // reports no progress. The cast to Res is unchecked, so a caller expecting the wrong
        // result type only fails when it uses the value.
        try {
            IProgressListener voidProgressListener = new VoidProgressListener();
            SnapshotQuery query = SnapshotQuery.parse(command, snapshot);
            return (Res) query.execute(voidProgressListener);
        } catch (Exception e) {
            throw e;
        }

    }

    /* to execute any query from EAT */
    public static <Res extends IResult> Res executeCmd(ISnapshot snapshot, String command, Map<String, Object> args)
            throws SnapshotException {
        SnapshotQuery query = SnapshotQuery.parse(command, snapshot);
        if (args != null) {
            // Each argument is set on the parsed query before it executes. The call goes through
            // the static $ overload, so a failing setArgument surfaces as AnalysisException rather
            // than SnapshotException.
            args.forEach((k, v) -> $(() -> query.setArgument(k, v)));
        }
        return (Res) query.execute(new VoidProgressListener());
    }

    /**
     * Looks only at fields declared directly on the runtime class of node, so an inherited field
     * gives null, as does a missing or inaccessible one. node itself must not be null.
     */
    public static <T> T getFieldValueOrNull(Object node, String fieldName) {
        try {
            Field field = node.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return (T) field.get(node);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Looks exactly one level up the class chain; a field declared on the class itself or two
     * levels up is not found and gives null.
     */
    public static Object getParentFieldValueOrNull(Object node, String fieldName) {
        try {
            Field field = node.getClass().getSuperclass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(node);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }

    /*
     * returns packageName for qn query from EAT
     */
    public static String getPackageLabel(Object node) {
        // Histogram records carry no package label and give null. Any other node has its label
        // read from a field on its direct superclass, and because every Throwable is caught, a
        // missing field or a non-String value also gives null.
        if (node instanceof XClassHistogramRecord) {
            return null;
        } else {
            try {
                Field field = node.getClass().getSuperclass().getDeclaredField("label");
                field.setAccessible(true);
                return (String) field.get(node);
            } catch (Throwable e) {
                return null;
            }
        }

    }

    /* get the type of object */
    public static int typeOf(IObject object) {
        // The class and class-loader checks come before the array check. object must be non-null,
        // because the last two steps call getClazz on it.
        if (object instanceof IClass)
            return CLASS_TYPE;
        if (object instanceof IClassLoader)
            return CLASS_LOADER_TYPE;
        if (object.getClazz().isArrayType())
            return ARRAY_TYPE;
        return NORMAL_TYPE;
    }

    /**
     * Prefers the class-specific text, such as the characters a String object holds, and uses the
     * technical name only when that text is null.
     */
    public static String getObjectValue(IObject o) {
        String text = o.getClassSpecificName();
        return (text != null) ? text : o.getTechnicalName();
    }

    /*
     * to fetch object Id for list query from EAT
     */
    public static int fetchObjectId(IContextObject context) {
        // A null context, such as a row with no backing heap object, maps to ILLEGAL_OBJECT_ID
        // instead of failing.
        return context == null ? ILLEGAL_OBJECT_ID : context.getObjectId();
    }

    /* for ShortestPaths query from EAT */
    public static ShortestPath buildShortestPath(ISnapshot snapshot, RefinedTree rst, Object row) throws SnapshotException {

        // Reads the label, shallow size and retained size from columns 0, 1 and 2 of the refined
        // tree. The prefix comes from the immediate dominator, not from the parent row. The method
        // recurses once per child row, so recursion depth equals tree depth.
        ShortestPath shortestPath = new ShortestPath();
        shortestPath.setLabel((String) rst.getColumnValue(row, 0));
        shortestPath.setShallowSize(((Bytes) rst.getColumnValue(row, 1)).getValue());
        shortestPath.setRetainedSize(((Bytes) rst.getColumnValue(row, 2)).getValue());
        int objectId = rst.getContext(row).getObjectId();
        shortestPath.setObjectId(objectId);
        IObject object = snapshot.getObject(objectId);
        shortestPath.setGCRoot(snapshot.isGCRoot(objectId));
        shortestPath.setObjectType(typeOf(object));
        shortestPath.setPrefix(getPrefix(snapshot, objectId));
        shortestPath.setSuffix(getSuffix(snapshot, objectId));

        // The children list is attached only when the row has children, so leaf nodes never get
        // one set.
        if (!rst.hasChildren(row))
            return shortestPath;
        List<ShortestPath> children = new ArrayList<>();
        shortestPath.setChildren(children);
        for (Object c : rst.getChildren(row)) {
            children.add(buildShortestPath(snapshot, rst, c));
        }
        return shortestPath;
    }

    /* for Common Path query from EAT */
    public static CommonPath buildCommonPath(ISnapshot snapshot, RefinedTree tree, Object row) {
        // Expects five columns: class name, referenced object count (an Integer), shallow heap,
        // referenced shallow heap and retained heap. The method recurses over child rows the same
        // way buildShortestPath does.
        CommonPath commonPath = new CommonPath();
        int objectId = tree.getContext(row).getObjectId();
        IObject object = null;
        // A failing object lookup or root-info read is swallowed, which leaves the suffix unset
        // and object null for the steps that follow.
        try {
            object = snapshot.getObject(objectId);
            commonPath.setSuffix(getSuffix(object.getGCRootInfo()));
        } catch (Exception e) {

        }

        commonPath.setObjectId(tree.getContext(row).getObjectId());
        commonPath.setObjectType(typeOf(object));
        commonPath.setgCRoot(snapshot.isGCRoot(objectId));
        commonPath.setClassName(tree.getColumnValue(row, 0).toString());
        commonPath.setRefObjects((Integer) tree.getColumnValue(row, 1));
        commonPath.setShallowHeap(((Bytes) tree.getColumnValue(row, 2)).getValue());
        commonPath.setRefShallowHeap(((Bytes) tree.getColumnValue(row, 3)).getValue());
        commonPath.setRetainedHeap(((Bytes) tree.getColumnValue(row, 4)).getValue());

        if (!tree.hasChildren(row))
            return commonPath;
        List<CommonPath> childrens = new ArrayList<>();
        commonPath.setChildren(childrens);
        for (Object o : tree.getChildren(row)) {
            childrens.add(buildCommonPath(snapshot, tree, o));
        }

        return commonPath;
    }

    /**
     * A non-root object gets an empty string. A root gets the names of all its root types, joined
     * by MAT's getTypeSetAsString.
     */
    public static String getSuffix(ISnapshot snapshot, int objectId) throws SnapshotException {
        if (!snapshot.isGCRoot(objectId))
            return "";
        GCRootInfo[] gcRootInfo = snapshot.getGCRootInfo(objectId);
        return getSuffix(gcRootInfo);
    }

    public static String getSuffix(GCRootInfo[] gcRootInfo) {
        return (gcRootInfo != null && gcRootInfo.length > 0) ? GCRootInfo.getTypeSetAsString(gcRootInfo) : "";
    }

    /**
     * Joins the names of every outbound reference of parentObject whose address is the current
     * object's address. For example, two fields a and b pointing at the same child give "a, b". A
     * null parent or any exception gives null, and a parent with no references gives an empty
     * string.
     */
    public static String getPrefix(ISnapshot snapshot, IObject parentObject, int currentObjectId) {
        try {
            if (parentObject == null)
                return null;
            long address = snapshot.mapIdToAddress(currentObjectId);
            List<NamedReference> refs = parentObject.getOutboundReferences();
            if (refs == null || refs.isEmpty())
                return "";
            StringBuilder s = new StringBuilder(64);
            for (NamedReference reference : refs) {
                if (reference.getObjectAddress() == address) {
                    if (s.length() > 0)
                        s.append(", ");
                    s.append(reference.getName());
                }
            }
            return s.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same join as the overload above, but the parent is resolved by id. Only SnapshotException is
     * turned into null; other failures propagate.
     */
    public static String getPrefix(ISnapshot snapshot, int parentObjectId, int currentObjectId)
            throws SnapshotException {
        try {
            IObject object = snapshot.getObject(parentObjectId);
            long address = snapshot.mapIdToAddress(currentObjectId);
            StringBuilder s = new StringBuilder(64);
            List<NamedReference> refs = object.getOutboundReferences();
            for (NamedReference reference : refs) {
                if (reference.getObjectAddress() == address) {
                    if (s.length() > 0)
                        s.append(", ");
                    s.append(reference.getName());
                }
            }
            return s.toString();
        } catch (SnapshotException e) {
            return null;
        }
    }

    /**
     * Uses the immediate dominator as the parent rather than an actual referrer. A negative
     * dominator id from the snapshot, or a SnapshotException, gives null.
     */
    public static String getPrefix(ISnapshot snapshot, int objectId) {
        // Arrays whose heap size exceeds this are not scanned for the prefix
        final int MAX_ARRAY_SIZE = 512;
        if (objectId == ILLEGAL_OBJECT_ID)
            return null;
        StringBuilder sb = new StringBuilder();
        try {
            int imdDominator = snapshot.getImmediateDominatorId(objectId);
            if (imdDominator >= 0) {
                IObject imdObject = snapshot.getObject(imdDominator);
                boolean isArray = snapshot.isArray(imdDominator);
                if (isArray) {
                    // When the object is the class of the dominating array, the text starts with
                    // <class> before any slot indexes are added.
                    int classObjIdOfImdDominator = snapshot.getClassOf(imdDominator).getObjectId();
                    if (objectId == classObjIdOfImdDominator)
                        sb.append("<class>");
                    long arraySize = snapshot.getHeapSize(imdDominator);
                    if (arraySize > MAX_ARRAY_SIZE)
                        return sb.toString();
                    // Only object arrays are scanned for slot indexes; primitive arrays hold no
                    // references, so for them the text stays as built so far.
                    if (imdObject instanceof IObjectArray)
                        getIObjectArrayPrefix(imdObject, snapshot, objectId, sb);
                    return sb.toString();
                } else {
                    // Unlike the address-based overloads, this branch matches references by object
                    // id.
                    List<NamedReference> refs = imdObject.getOutboundReferences();
                    for (NamedReference ref : refs) {
                        if (ref.getObjectId() == objectId) {
                            if (sb.length() > 0)
                                sb.append(", ");
                            sb.append(ref.getName());
                        }
                    }
                    return sb.toString();
                }
            } else {
                return null;
            }
        } catch (SnapshotException e) {
            return null;
        }

    }

    /**
     * Appends "[index]" for each array slot that holds the object's address. For example, a hit at
     * slot 3 and one at 70000 (chunk start 65536 plus offset 4464) give "[3], [70000]". Only the
     * first 1048576 slots are read.
     */
    private static void getIObjectArrayPrefix(IObject imdObject, ISnapshot snapshot, int objectId, StringBuilder sb)
            throws SnapshotException {
        final int MAX_ATTRIBUTE_PREFIX_LENGTH = 150;
        final int DEFAULT_SEGMENT_SIZE = 65536;
        final int MAX_ARRAY_SIZE = 1048576;
        IObjectArray array = (IObjectArray) imdObject;
        int size = array.getLength();
        boolean isBigArray = size > MAX_ARRAY_SIZE;
        if (isBigArray)
            size = MAX_ARRAY_SIZE;

        boolean shouldAddElipse = Boolean.FALSE;
        long address = snapshot.mapIdToAddress(objectId);

        for (int i = 0; i < size; i += DEFAULT_SEGMENT_SIZE) {

            // Reads references one chunk at a time. The last chunk is shortened to what remains;
            // for example, with size 100000, the chunk at i = 65536 reads 34464 entries.
            long refArr[] = array.getReferenceArray(i, Math.min(DEFAULT_SEGMENT_SIZE, size - i));
            for (int j = 0; j < refArr.length; j++) {
                if (refArr[j] == address) {
                    // Once the text passes 150 characters, one more index is written with no
                    // separator. The ellipsis is then added, and i = size ends the outer loop as
                    // well.
                    boolean isMaxAttr = sb.length() > MAX_ATTRIBUTE_PREFIX_LENGTH;
                    if (sb.length() > 0 && !isMaxAttr)
                        sb.append(", ");
                    sb.append('[');
                    sb.append(i + j);
                    sb.append(']');
                    if (isMaxAttr) {
                        shouldAddElipse = Boolean.TRUE;
                        i = size;
                        break;
                    }
                }
            }
        }
        // The ellipsis marks a scan that was cut short.
        if (shouldAddElipse && sb.length() > 0)
            sb.append(",...");
    }

    /**
     * Linear scan of a single tree level that returns the first element whose context id equals
     * targetId. A null list or no match gives null.
     */
    public static Object findObjectInTree(IResultTree tree, List<?> levelElements, int targetId) {

        if (levelElements != null) {
            for (Object element : levelElements) {
                IContextObject context = tree.getContext(element);
                int objId = context.getObjectId();
                if (objId == targetId) {
                    return element;
                }
            }
        }
        return null;
    }

    /**
     * Follows a path of object ids from the top of the tree: the first id is looked up among
     * tree.getElements(), and each later id among the children of the element matched before it.
     * For example, [12, 40] finds top-level object 12 and then its child 40. A miss at any step,
     * or an empty or null path, gives null.
     */
    public static Object fetchObjectInResultTree(IResultTree tree, List<Integer> idPathInResultTree) {

        if (idPathInResultTree != null && idPathInResultTree.size() != 0) {
            Object objectInTree = findObjectInTree(tree, tree.getElements(), idPathInResultTree.get(0));
            for (int i = 1; i < idPathInResultTree.size(); i++) {
                if (objectInTree == null) {
                    return null;
                }
                objectInTree = findObjectInTree(tree, tree.getChildren(objectInTree), idPathInResultTree.get(i));
            }
            return objectInTree;
        } else {
            return null;
        }

    }

    /**
     * Compares the icon by reference against the MAT Icons constants: plain in/out icons map to 0,
     * mixed to 1 and old to 2. Any other icon, even one with an equal URL, throws
     * AnalysisException.
     */
    public static int getClassReferrerType(URL icon) {

        if (icon == Icons.CLASS_IN || icon == Icons.CLASS_OUT) {
            return 0;
        } else if (icon == Icons.CLASS_IN_MIXED || icon == Icons.CLASS_OUT_MIXED) {
            return 1;
        } else if (icon == Icons.CLASS_IN_OLD || icon == Icons.CLASS_OUT_OLD) {
            return 2;
        } else {
            throw new AnalysisException("Should not reach here");
        }
    }

    /**
     * Resolves the address to an object and unescapes its label. With a null snapshot or a
     * SnapshotException, it falls back to the hex address, e.g. 255 gives "0xff".
     */
    public static String getObjectLabelByAddress(long objectAddress, ISnapshot snapshot) {
        try {
            if (snapshot != null) {
                ObjectReference ref = new ObjectReference(snapshot, objectAddress);
                IObject object = ref.getObject();
                String text = object.getClassSpecificName();
                if (text == null) {
                    text = object.getTechnicalName();
                }
                return decodeUnicodeChar(text);
            }
        } catch (SnapshotException e) {

        }
        return "0x" + Long.toHexString(objectAddress);
    }

    public static IHeapObjectArgument buildHeapObjectArgument(int[] ids) {

        // Presents the ids as one batch: iterator yields the same array once, and getIds ignores
        // the listener. The caller's array is handed over as is, so later changes to it are
        // visible to the query.
        return new IHeapObjectArgument() {
            @Override
            public int[] getIds(IProgressListener listener) {
                return ids;
            }

            @Override
            public Iterator<int[]> iterator() {
                return Collections.singletonList(ids).iterator();
            }

            @Override
            public String getLabel() {
                return "";
            }
        };
    }

    /**
     * Each entry is either a class-name regex or "regex:field1,field2". Every class the regex
     * matches, subclasses included, maps to that field set. An entry without a colon maps to null,
     * and a later entry for the same class replaces the earlier one. A null or empty list gives
     * null, not an empty map.
     */
    public static Map<IClass, Set<String>> convert(ISnapshot snapshot, List<String> excludes)
            throws SnapshotException {

        Map<IClass, Set<String>> excludeMap = null;

        if (excludes != null && !excludes.isEmpty()) {
            excludeMap = new HashMap<IClass, Set<String>>();
            for (String entry : excludes) {
                String pattern = entry;
                Set<String> fields = null;
                int colon = entry.indexOf(':');
                if (colon >= 0) {
                    fields = new HashSet<String>();
                    StringTokenizer tokens = new StringTokenizer(entry.substring(colon + 1), ",");
                    while (tokens.hasMoreTokens()) {
                        fields.add(tokens.nextToken());
                    }
                    pattern = pattern.substring(0, colon);
                }

                for (IClass clazz : snapshot.getClassesByName(Pattern.compile(pattern), true)) {
                    excludeMap.put(clazz, fields);
                }
            }

        }
        return excludeMap;
    }

    // Masking value based on a percentage
    public static String maskValue(double maskPercentage, String val) {
        if (val == null || val.length() == 0 || maskPercentage == 0)
            return val;

        int len = val.length();

        // Calculate the number of characters to mask based on the percentage
        int count = (int) Math.round((len * maskPercentage) / 100);
        // Fills a zero-filled char array of length count with '*'. For example, "abcdef" at 50%
        // gives count 3 and returns "***def", and 33% of an 8-character value rounds 2.64 up to 3.
        // The percentage is expected between 0 and 100, which keeps count within 0..len.
        String maskString = new String(new char[count]).replace("\0", "*");
        return maskString + val.substring(count, len);
    }

    /* runs the given code, wrapping any failure in an AnalysisException */
    static public <V> V $(RV<V> rv) {
        // Catches every Throwable, Errors included, so callers see AnalysisException whatever the
        // failure was.
        try {
            return rv.run();
        } catch (Throwable t) {
            throw new AnalysisException(t);
        }
    }

    /**
     * Adapts a void action to the value-returning form by returning null, so both forms share one
     * wrapping path.
     */
    public void $(R e) {
        $(() -> {
            e.run();
            return null;
        });
    }

    /**
     * An empty or null search accepts every item. Otherwise the text is put into the regex
     * unescaped, so its metacharacters stay active: "a.b" matches "axb", and "map" matches
     * "java.util.HashMap" regardless of case. The pattern is compiled again on every test. An
     * invalid pattern or a non-String label makes the item not match instead of throwing.
     */
    public static <T extends Searchable> Predicate<T> createSearchPredicate(String searchText) {
        if (searchText == null || searchText.isEmpty()) {
            return data -> true;
        }

        return data -> {
            try {
                StringBuilder builder = new StringBuilder();
                builder.append(CASE_INSENSITIVE).append(MATCH_ALL).append(searchText).append(MATCH_ALL);
                Pattern pattern = Pattern.compile(builder.toString());
                return pattern.matcher((String) data.getLabelData()).matches();
            } catch (Throwable e) {
                return false;
            }
        };

    }

    public static String extractThreadName(String description) {
        try {
            // Takes the first <b>...</b> section and strips &quot;, so <b>&quot;main&quot;</b>
            // gives main. With no bold section, group(1) throws and null is returned.
            Pattern pattern = Pattern.compile("<b>(.+?)</b>", Pattern.DOTALL);
            Matcher matcher = pattern.matcher(description);
            matcher.find();
            return matcher.group(1).replaceAll("&quot;", "");
        } catch (Exception e) {
            System.out.println("Failed to extract thead name and object name from the description - " + e.getMessage());
            return null;
        }
    }

    public static int getThreadId(ISnapshot snapshot, String threadAndObjectName) {
        try {
            // Input is expected as "objectName  threadName", split at the last two-space gap.
            // Without such a gap, substring fails and ILLEGAL_OBJECT_ID is returned.
            int index = threadAndObjectName.lastIndexOf("  ");
            String objectName = threadAndObjectName.substring(0, index);
            String threadName = threadAndObjectName.substring(index + 2, threadAndObjectName.length());
            // The last-gap split means "a  b  c" gives object name "a  b" and thread name "c". The
            // name lookup itself goes to a new HDAnalyzerImpl created for each call.
            HDAnalyzer analyzer = new HDAnalyzerImpl();
            return analyzer.getThreadObjectId(snapshot, threadName, objectName);
        } catch (Exception e) {
            System.out.println("Failed to split thread name and object name - " + e.getMessage());
            return ILLEGAL_OBJECT_ID;
        }
    }

    public static String replaceHyperLink(String description, int id) {
        try {
            // Removes every anchor from the description, then removes the last remaining child
            // element of the body. If the body is left with no element, last() is null, and the
            // exception handler returns the description unchanged.
            Document doc = Jsoup.parse(description);
            Elements anchors = doc.getElementsByTag("a");
            anchors.remove();
            doc.body().children().last().remove();
            // The paragraph and link are built on the document node, outside the body. The link is
            // moved into the paragraph, and only a serialized copy of the paragraph is appended to
            // the body, so only that copy appears in the returned body HTML.
            Element paragraph = doc.appendElement("p");
            paragraph.text("The stacktrace of this thread is available ");
            Element link = doc.appendElement("a");
            link.attr("href", "javascript:void(0);");
            link.attr("onclick", "openStacktrace('" + id + "')");
            link.appendElement("b").text("here");
            paragraph.appendChild(link);
            paragraph.appendText(".");
            doc.select("body").append(paragraph.toString());
            return doc.body().html();
        } catch (Exception e) {
            System.out.println("Failed to replace the hyperlink - " + e.getMessage());
            return description;
        }
    }

    /**
     * All three markers must appear, so a description that mentions a thread but has no stacktrace
     * link is rejected.
     */
    public static boolean isThreadDescription(TextResult description) {
        return description.getText().contains(THREAD)
                && description.getText().contains(THREAD_STACKTRACE)
                && description.getText().contains(THREAD_STACK_LINK);
    }

    /* Used for Decoding the Unicode */
    public static String decodeUnicodeChar(String str) {
        // Turns Java escape sequences, such as a backslash followed by t, into the characters they
        // stand for. If unescaping fails, the input is returned untouched.
        try {
            return StringEscapeUtils.unescapeJava(str);
        } catch (Exception e) {
            return str;
        }
    }

    /**
     * Only null and the empty string are rejected; whitespace-only text counts as valid.
     */
    public static boolean isStringValid(String str) {
        return str != null && str.length() != 0;
    }

    public static double formatToTwoDecimalPlaces(double value) {
        DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT)); // Create a DecimalFormat instance with the desired pattern
        // The root locale writes '.' as the decimal separator, which the text round trip needs. #.##
        // drops trailing zeros, so 3.14159 gives 3.14 and 2.50 gives 2.5.
        return Double.parseDouble(df.format(value));
    }
    
    /**
     * Takes a fraction and prints it as a percent with two decimals and no sign, e.g. 0.1234 gives
     * "12.34". The default locale decides the decimal separator.
     */
    public static String formatPercentageWithoutSymbol(double percentage) {
        return String.format("%.2f", percentage * 100);
    }

    /**
     * Takes a value that is already in percent units, e.g. 99.2 gives "99.20%".
     */
    public static String convertToPercentage(double percentage) {
        return String.format("%.2f%%", percentage);
    }

    /**
     * Values up to 1024 inclusive are printed as bytes, so 1024 gives "1024 B". Above that, the
     * unit index is floor(log base 1024), e.g. 1536 gives index 1 and "1.50 KB", and 28,859,032
     * gives index 2 and "27.52 MB". Values at or below zero also take the first branch.
     */
    public static String convertSize(long bytes) {
        if (bytes <= 1024)
            return bytes + " B";

        final long k = 1024;
        final String[] units = { "B", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB" };

        int index = (int) Math.floor(Math.log(bytes) / Math.log(k));

        double sizeInCorrectFormat = bytes / Math.pow(k, index);

        return String.format("%.2f %s", sizeInCorrectFormat, units[index]);

    }

    /**
     * Prints the simplified form of a sample leak description, for manual checking.
     */
    public static void main(String[] args) {
        String str = "The class <b>&quot;learn.clear.ClearNoDemo&quot;</b>, loaded by <b>&quot;sun.misc.Launcher$AppClassLoader @ 0x6c576d410&quot;</b>, occupies <b>28,859,032 (99.21%)</b> bytes. The memory is accumulated in one instance of <b>&quot;java.lang.Object[]&quot;</b>, loaded by <b>&quot;&lt;system class loader&gt;&quot;</b>, which occupies <b>28,858,896 (99.21%)</b> bytes.";
        System.out.println("Output - " + simplifyMemoryLeakDescription(str));
    }

    // This a common public method which passes the input string to both
    // transformString method and convertBytesToHumanReadable2 method
    public static String simplifyMemoryLeakDescription(String input) {
        // For example, "occupies <b>2,048 (1.00%)</b> bytes" ends up as "occupies <b>2.00 KB
        // (1.00%)</b>".
        String transformed = transformString(input);
        input = convertBytesToHumanReadable2(transformed);
        return input;
    }

    // This method simplifies the string by removing loaded by and The instance is
    // referenced by
    public static String transformString(String input) {
        // The entities must be unescaped before the regex runs, because the regex looks for
        // literal double quotes that exist only after &quot; is replaced. Other entities, such as
        // &amp;, are left as they are.
        input = input.replaceAll("&quot;", "\"");
        input = input.replaceAll("&lt;", "<");
        input = input.replaceAll("&gt;", ">");

        // The first alternative removes an optional comma, the spacing and a loaded by
        // <b>"..."</b> block, for example ', loaded by <b>"<system class loader>"</b>'. The second
        // alternative removes the whole "The instance is referenced by classloader/component."
        // sentence together with its bold name.
        String regex = "(,?\\s*loaded by\\s*<b>\\\"[^\\\"]*\\\"</b>)|\\s*The instance is referenced by classloader/component\\.\\s*<b>\\\"[^\\\"]*\\\"</b>\\.";

        input = input.replaceAll(regex, "");
        return input;
    }

    // This method converts the bytes into Human readable format
    private static String convertBytesToHumanReadable2(String input) {
        // The pattern has two alternatives. Groups 1 to 3 cover a keyword followed by a bold
        // number and percentage; groups 4 and 5 cover a bare number followed by a percentage. In
        // both, the trailing word bytes is part of the match, so the replacement drops it.
        Pattern pattern = Pattern.compile(
                "(occupies|occupy|size)\\s*<b>([\\d,]+)\\s*\\(([^)]+)\\)</b>\\s*bytes|(\\d{1,3}(?:,\\d{3})*)\\s*\\((\\d+\\.\\d+%)\\)\\s*bytes");
        Matcher matcher = pattern.matcher(input);
        StringBuffer result = new StringBuffer();

        while (matcher.find()) {
            String byteValueWithCommas = null;
            String percentage = null;

            // Check which group matched
            if (matcher.group(2) != null) {
                // Format: "occupies <b>28,459,032 (98.95%)</b> bytes"
                byteValueWithCommas = matcher.group(2);
                percentage = matcher.group(3);
            } else if (matcher.group(4) != null) {
                // Format: "11,488 (0.04%) bytes"
                byteValueWithCommas = matcher.group(4);
                percentage = matcher.group(5);
            }

            if (byteValueWithCommas != null) {
                // Remove commas from the numeric string
                byteValueWithCommas = byteValueWithCommas.replaceAll(",", "");

                // Convert to long and get human-readable size
                long byteValue = Long.parseLong(byteValueWithCommas);
                String humanReadableSize = Helper.convertSize(byteValue);

                // Prepare the replacement string
                String group1 = matcher.group(1) != null ? matcher.group(1) + " " : "";
                String replacement = group1 + "<b>" + humanReadableSize + " (" + percentage + ")</b>";

                // Append the replacement to the result buffer
                matcher.appendReplacement(result, replacement);
            }
        }

        // Copies the text after the last match, so text with no sizes comes back unchanged.
        matcher.appendTail(result);
        return result.toString();
    }

    // This method converts the bytes into Human readable format
    private static String convertBytesToHumanReadable(String input) {
        Pattern pattern = Pattern.compile(
                "(occupies|occupy|size)\\s*<b>([\\d,]+)\\s*\\(([^)]+)\\)</b>\\s*bytes|(\\d{1,3}(?:,\\d{3})*)\\s*\\(\\d+\\.\\d+%\\)\\s*bytes");
        Matcher matcher = pattern.matcher(input);
        StringBuffer result = new StringBuffer();

        while (matcher.find()) {
            // Remove commas from the numeric string
            String byteValueWithCommas = matcher.group(2) != null ? matcher.group(2) : matcher.group(4);
            String byteValue = byteValueWithCommas.replaceAll(",", "");
            long bytes = Long.parseLong(byteValue);
            String humanReadableSize = Helper.convertSize(bytes);
            // Use the third group for the percentage, otherwise the fifth group
            String percentage = matcher.group(3) != null ? matcher.group(3) : matcher.group(5);

            // Combine the original part with the human-readable size and percentage
            String replacement = matcher.group(1) + " <b>" + humanReadableSize + " (" + percentage + ")</b>";
            matcher.appendReplacement(result, replacement);
        }

        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * For example, 120 elements with 20 shown, 5120 remaining bytes and 4.5 give "Other 100
     * objects 5.00 KB 4.50% (too many objects for full display)". The percentage must already be
     * in percent units.
     */
    public static String getOtherSectionText(int elementSize, int filterSize, long remainedRetainedSize,
            double remainingPercentage) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("Other ").append(elementSize - filterSize).append(" objects ")
                    .append(convertSize(remainedRetainedSize)).append(" ").append(convertToPercentage(remainingPercentage))
                    .append(" (too many objects for full display)");
            return sb.toString();
        } catch (Exception e) {
            return EMPTY_STRING;
        }
    }

    /**
     * Keeps only ASCII letters and digits of the path, then appends the group, the column, "_" and
     * the order. For example, "/tmp/a.hprof", "class", "size", "desc" give
     * "tmpahprofclasssize_desc".
     */
    public static String getCacheKey(String hdFilePath, String groupType, PaginationRequest paginationRequest) {
        StringBuilder sb = new StringBuilder();
        sb.append(hdFilePath.replaceAll("[^a-zA-Z0-9]", ""))
                .append(groupType)
                .append(paginationRequest.getColumn())
                .append("_")
                .append(paginationRequest.getOrder());
        return sb.toString();
    }

    public static String getThreadState(IObject threadObject) throws SnapshotException {
        Integer threadStatus = (Integer) threadObject.resolveValue("threadStatus");
        if (threadStatus != null) {
            // The status holds JVMTI thread state bits (a running thread has 5, a sleeping one
            // 225), read in the order Thread.getState reads them. A missing field gives UNKNOWN.
            if ((threadStatus & 0x0004) != 0) return "RUNNABLE";
            if ((threadStatus & 0x0400) != 0) return "BLOCKED";
            if ((threadStatus & 0x0010) != 0) return "WAITING";
            if ((threadStatus & 0x0020) != 0) return "TIMED_WAITING";
            if ((threadStatus & 0x0002) != 0) return "TERMINATED";
            return (threadStatus & 0x0001) == 0 ? "NEW" : "RUNNABLE";
        }
        return "UNKNOWN";
    }

    public static int getThreadPriority(IObject threadObject) throws SnapshotException {
        // A missing priority field gives -1.
        Integer priority = (Integer) threadObject.resolveValue("priority");
        return priority != null ? priority : -1;
    }

    public static Boolean isDaemon(IObject thread) {

        try {
            // Falls back to a field named isDaemon when daemon is absent. A non-Boolean value, no
            // such field or a SnapshotException all give FALSE.
            Object daemon = thread.resolveValue("daemon");
            if(daemon == null)
               daemon  = thread.resolveValue("isDaemon");

            if(daemon != null && daemon instanceof Boolean)
                return (Boolean) daemon;
        } catch (SnapshotException e) {}

        return Boolean.FALSE;
    }

    public static JavaObject createIOJavaObject(ISnapshot snapshot, Integer objectId, Integer targetObjectId,
            boolean isOutbound, int totalResultSize) {
        // objectId is the row being listed and targetObjectId is the object whose references are
        // listed. Any failure returns the object filled only as far as it got, and a null object
        // returns it empty. Both hasOutbound and hasInbound are set true without checking.
        JavaObject javaObject = new JavaObject();
        try {
            IObject object = snapshot.getObject(objectId);

            if (object == null)
                return javaObject;
            javaObject.setThreadObject(Helper.isThreadObject(snapshot, objectId));
            javaObject.setObjectId(objectId);
            javaObject.setLabel(decodeUnicodeChar(object.getDisplayName()));
            javaObject.setShallowSize(object.getUsedHeapSize());
            javaObject.setRetainedSize(object.getRetainedHeapSize());
            javaObject.setObjectType(typeOf(object));
            javaObject.setGCRoot(snapshot.isGCRoot(objectId));
            javaObject.setHasOutbound(true);
            javaObject.setHasInbound(true);
            // Prefix and suffix are computed only for results below 100000 rows; larger results
            // leave them unset.
            if (totalResultSize < 100000) {
                // The prefix is read from the referring side. When listing outbound references,
                // the target is the parent and the row is the child; when listing inbound
                // references, the row is the parent of the target.
                javaObject.setPrefix(Optional.ofNullable(Helper.getPrefix(snapshot,
                        isOutbound ? targetObjectId : objectId,
                        isOutbound ? objectId : targetObjectId)).orElse(EMPTY_STRING));
                javaObject.setSuffix(
                        Optional.ofNullable(getSuffix(snapshot, objectId)).orElse(EMPTY_STRING));
            }
        } catch (Exception e) {

        }

        return javaObject;
    }

    /**
     * Returns true when the class or any superclass is java.lang.Thread. When the chain reaches a
     * class with no superclass, the fallback is used: true only if the object's own class is
     * java.lang.Object and one of its GC roots is THREAD_OBJ. A null class or no root info gives
     * false.
     */
    public static boolean isThreadObject(ISnapshot snapshot, int objectId) throws SnapshotException {

        IObject obj = snapshot.getObject(objectId);
        IClass cls = obj.getClazz();
        if (cls != null) {
            String className = cls.getName();
            if (CLASS_THREAD.equals(className)) {
                return true;
            }

            for(;;) {
                if (!cls.hasSuperClass()) {
                    GCRootInfo[] gcs = snapshot.getGCRootInfo(objectId);
                    if (gcs == null) {
                        return false;
                    }
                    className = obj.getClazz().getName();
                    for(GCRootInfo gc : gcs) {
                        if (gc.getType() == GCRootInfo.Type.THREAD_OBJ && "java.lang.Object".equals(className)) {
                            return true;
                        }
                    }
                    return false;
                }
                cls = cls.getSuperClass();
                className = cls.getName();
                if (CLASS_THREAD.equals(className)) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * These four helpers pick HTML or plain-text markup; in plain text, both the line break and
     * the section break become a newline.
     */
    public static String boldFontStart(boolean isHTML) {
        return isHTML ? "<b>" : "";
    }

    public static String boldFontEnd(boolean isHTML) {
        return isHTML ? "</b>" : "";
    }

    public static String lineBreak(boolean isHTML) {
        return isHTML ? "<br/>" : "\n";
    }

    public static String sectionBreak(boolean isHTML) {
        return isHTML ? "<hr/>" : "\n";
    }

    public static ClassHierarchyNode getClassHierarchyTree(ISnapshot snapshot, int objectId) throws SnapshotException {
        // getClassOf gives the class of the object, which is java.lang.Class when the id belongs
        // to a class object. The scan over every class below replaces it with the class that id
        // denotes.
        IClass actualClass = snapshot.getClassOf(objectId);

        // If the object id is itself a class, use that class instead of the class of the object
        for (IClass clazz : snapshot.getClasses()) {
            if (clazz.getObjectId() == objectId) {
                actualClass = clazz;
                break;
            }
        }

        if (actualClass == null) {
            return null;
        }

        // The ancestry is collected upward and then reversed, so the tree starts at the root class
        // and runs down to actualClass.
        List<IClass> ancestry = new ArrayList<>();
        IClass current = actualClass;
        while (current != null) {
            ancestry.add(current);
            current = current.getSuperClass();
        }

        Collections.reverse(ancestry);
        return buildHierarchyTree(ancestry, 0);
    }

    /**
     * Builds a single chain from ancestry[index] downward; only the last entry has its whole
     * subclass tree expanded below it. ancestry must be non-empty.
     */
    private static ClassHierarchyNode buildHierarchyTree(List<IClass> ancestry, int index) {
        IClass clazz = ancestry.get(index);
        ClassHierarchyNode node = new ClassHierarchyNode(clazz.getName());

        if (index == ancestry.size() - 1) {
            for (IClass subclass : clazz.getSubclasses()) {
                node.getSubclasses().add(buildSubTree(subclass));
            }
        } else {
            node.getSubclasses().add(buildHierarchyTree(ancestry, index + 1));
        }

        return node;
    }

    /**
     * Recurses once per subclass level, so depth follows the deepest subclass chain.
     */
    private static ClassHierarchyNode buildSubTree(IClass clazz) {
        ClassHierarchyNode node = new ClassHierarchyNode(clazz.getName());
        for (IClass subclass : clazz.getSubclasses()) {
            node.getSubclasses().add(buildSubTree(subclass));
        }
        return node;
    }

    /**
     * A void action that may throw checked exceptions; the instance $ wraps it.
     */
    static interface R {
        public void run() throws Exception;
    }

    /**
     * A value-returning action that may throw checked exceptions; the static $ runs it, as
     * executeCmd's argument setter does.
     */
    static interface RV<V> {
        public V run() throws Exception;
    }
}
