/*
 * Command-line driver that opens a heap dump with Eclipse MAT's SnapshotFactory, runs sample
 * queries through HDAnalyzer and MAT commands, and prints the results to standard output. main
 * initialises the platform, opens the snapshot through the instance getSnapshot so that it stays
 * open, and then asks for one object's inspector attributes. The other static helpers each take an
 * already-open snapshot and run dominator-tree, histogram, reference, GC-root path or top-consumer
 * queries with fixed ids and PaginationRequest settings. A snapshot is disposed either directly
 * through disposeSnapshot or through disposeSnapshotAsync, which records it in a weak synchronized
 * map so that it is queued only once on a single daemon thread that a shutdown hook drains.
 */
package com.elnoza.api;

import com.elnoza.listener.SysOutProgressListener;
import com.elnoza.model.common.JavaObject;
import com.elnoza.model.common.Response;
import com.elnoza.model.dominatortree.ClassDTData;
import com.elnoza.model.dominatortree.DominatorTreeData;
import com.elnoza.model.dominatortree.Grouping;
import com.elnoza.model.histogram.HistogramData;
import com.elnoza.model.histogram.HistogramGroupType;
import com.elnoza.model.inspector.AttributeWrapper;
import com.elnoza.model.topconsumer.LargeObject;
import com.elnoza.util.Helper;
import com.elnoza.util.entity.Order;
import com.elnoza.util.entity.PaginationRequest;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.Platform;
import org.eclipse.mat.SnapshotException;
import org.eclipse.mat.query.Column;
import org.eclipse.mat.query.IResult;
import org.eclipse.mat.query.IResultPie;
import org.eclipse.mat.query.IResultTree;
import org.eclipse.mat.report.QuerySpec;
import org.eclipse.mat.report.SectionSpec;
import org.eclipse.mat.report.Spec;
import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.snapshot.SnapshotFactory;
import org.eclipse.mat.snapshot.model.IObject;
import org.eclipse.mat.snapshot.model.ObjectReference;
import org.eclipse.mat.snapshot.query.ObjectListResult;

public class EATApplication {

	public static void main(String[] args) throws Exception {
		System.out.println("EAT Engine Started...");
		// The heap dump path comes from the first command-line argument; when no argument is
		// given, a fixed default path is used.
		String filePath = args.length > 0 ? args[0] : "D:\\Projects\\tier1app-main\\tier1app\\test\\hd-data\\small-hd.bin";
		// The platform is initialised before any snapshot is opened, because the SnapshotFactory
		// call further down depends on it.
		Platform.initfakeOsgi();
		// The options map is empty, so the snapshot factory receives no extra parser options.
		Map<String, String> options = new HashMap<>();
		HDAnalyzer analyzer = new HDAnalyzerImpl();
		// The snapshot is opened with disposable false, so it stays open for the queries below and
		// is never disposed here.
		ISnapshot snapshot = getSnapshot(filePath, options);
		System.out.println();
		System.out.println(snapshot.getSnapshotInfo());
		PaginationRequest request = new PaginationRequest(1, 10, Order.DESC, null, null);
		// Requests the inspector attributes of object id 555, with a last argument of 0, using the
		// descending five-argument PaginationRequest built above.
		Response<AttributeWrapper> attr = analyzer.getInspectorAttributes(snapshot, 555, request, 0);
		List<AttributeWrapper> attributes = attr.getResults();
	}

	private static void getObjectData(ISnapshot snapshot) throws SnapshotException {
		String hex = "0xfffb1b68";
		// Strips the two-character "0x" prefix and parses the rest as base 16; longValue keeps the
		// low 64 bits of the BigInteger.
		long objAddr = new BigInteger(hex.substring(2), 16).longValue();
		int objId = snapshot.mapAddressToId(objAddr);
		System.out.println("Obj Id - " + objId);
		// When the mapped id is negative, the address is resolved through an ObjectReference
		// instead, and the address reported by the resolved object replaces the parsed one.
		if (objId < 0) {
			ObjectReference ref = new ObjectReference(snapshot, objAddr);
			IObject obj = ref.getObject();
			System.out.println("Obj - " + obj);
			objAddr = obj.getObjectAddress();
			System.out.println("Obj Addr - " + objAddr);
		}
		// Runs MAT's list_objects command on the original hex string; the result must be an
		// IResultTree, or the cast throws ClassCastException.
		IResultTree tree = (IResultTree) Helper.executeCmd(snapshot, "list_objects " + hex);
		System.out.println("Result");
	}

	private static ISnapshot getSnapshot(String filePath, Map<String, String> options) throws SnapshotException {
		// An instance is created only to reach the instance getSnapshot; passing false leaves
		// ownership of the open snapshot, and its disposal, with the caller.
		EATApplication app = new EATApplication();
		return app.getSnapshot(filePath, options, false);
	}

	private static void getShortestMergePath(ISnapshot snapshot, HDAnalyzer analyzer) {
		PaginationRequest paginationRequest = new PaginationRequest(1, 10, null, "", null, 0);
		// Asks for the merge-path roots of fixed class id 831335 with a null third argument.
		analyzer.getRootsOfMergePathToGCRootsByClassId(snapshot, 831335, null, paginationRequest);
		System.out.println("");
	}

	private static void getPathToGCRoot(ISnapshot snapshot, HDAnalyzer analyzer) {
		analyzer.getPathToGCRoots(snapshot, 831335,0,10);
		System.out.println("Path to GC Root found...");
	}

	public static void getDT(ISnapshot s, HDAnalyzer a,Grouping groupBy) {
		// One request, sorted descending by retainedSize with ".pri" as its fifth argument, is
		// reused for every query in this method.
		PaginationRequest paginationRequest = new PaginationRequest(1, 10,  Order.DESC, "retainedSize", ".pri",0);
		Response<? extends DominatorTreeData> dtResponse = a.getDominatorTreeRoots(s,groupBy, null, paginationRequest);
		List<? extends DominatorTreeData> classData = dtResponse.getResults();
		// The cast is unchecked, so every element must really be a ClassDTData; otherwise the
		// for-each loop throws ClassCastException when it reads that element.
		@SuppressWarnings("unchecked")
		List<ClassDTData> classList = (List<ClassDTData>) classData;
		for (ClassDTData dt : classList) {
			System.out.println("Label - " + dt.getLabel() + ", ObjectId - " + dt.getObjectId());
		}
		System.out.println();
		System.out.println("Outgoing Ref:");
		
		// Lists the outbound references of object 28913, the same id whose dominator children are
		// fetched below.
		Response<JavaObject> outRef=a.getOutboundOfObject(s, 28913, paginationRequest);
		List<JavaObject> outItems=outRef.getResults();
		for(JavaObject o:outItems) {
			System.out.println("Label - " + o.getLabel() + ", ObjectId - " + o.getObjectId());
		}
		// The path into the result tree starts with the parent id itself; it is copied into an
		// ArrayList so that it stays mutable.
		List<Integer> idPathInResultTree=new ArrayList<>(List.of(28913));
		Response<? extends DominatorTreeData> dtChild = a.getDominatorTreeChildren(s,28913,idPathInResultTree, Grouping.BY_CLASS, paginationRequest, 0, false);
		List<? extends DominatorTreeData> classDataChild = dtChild.getResults();
		@SuppressWarnings("unchecked")
		List<ClassDTData> classChildList = (List<ClassDTData>) classDataChild;
		System.out.println();
		System.out.println("Childrens... "+classChildList.size());
		for (ClassDTData dt : classChildList) {
			System.out.println("Label - " + dt.getLabel() + ", ObjectId - " + dt.getObjectId());
		}
		// Incoming references are then queried for object 26259, and their children for object
		// 26263, with a null last argument.
		Response<JavaObject> ioRef=a.getInboundOfObject(s, 26259, paginationRequest);
		List<JavaObject> items=ioRef.getResults();
		System.out.println();
		System.out.println("Incoming Ref:");
		for(JavaObject o:items) {
			System.out.println("Label - " + o.getLabel() + ", ObjectId - " + o.getObjectId());
		}
		Response<JavaObject> ioRefC=a.getChildrenInboundOfObject(s, 26263, paginationRequest,null);
		List<JavaObject> c=ioRefC.getResults();
		System.out.println();
		System.out.println("Incoming Ref Children:");
		for(JavaObject o:c) {
			System.out.println("Label - " + o.getLabel() + ", ObjectId - " + o.getObjectId());
		}
	}

	public static void getDTChild(ISnapshot snapshot,HDAnalyzer analyzer,Grouping group) {
		int id=28913;
		List<Integer> path=new ArrayList<>();
		path.add(id);
		// The page size is 100 here, with rows ordered descending by retainedSize and no fifth
		// argument.
		PaginationRequest paginationRequest = new PaginationRequest(1, 100,  Order.DESC, "retainedSize", null,0);
		// The path list holds only the parent id 28913, so its children are requested at the top
		// level of the tree; the prefix and suffix of each child are printed.
		Response<? extends DominatorTreeData> childElements=analyzer.getDominatorTreeChildren(snapshot, id, path, group, paginationRequest, 0, false);
		List<? extends DominatorTreeData> classDataChild = childElements.getResults();
		@SuppressWarnings("unchecked")
		List<ClassDTData> classChildList = (List<ClassDTData>) classDataChild;
		System.out.println();
		System.out.println("Childrens... "+classChildList.size());
		for (ClassDTData dt : classChildList) {
			System.out.println("Label - " + dt.getLabel() + ", ObjectId - " + dt.getObjectId()+", Prefix - "+dt.getPrefix()+", Suffix - "+dt.getSuffix());
		}
	}

	private static void getDTInbound(HDAnalyzer analyzer, ISnapshot snapshot, int objectId) {
		PaginationRequest pr=new PaginationRequest(1, 100, null, null, null,0);
		// Queries the children of the inbound references of fixed object 1344605 with a null last
		// argument.
		analyzer.getChildrenInboundOfObject(snapshot, 1344605,pr,null);
		System.out.println("Found incoming ref");
	}

	public static void getHistogram(ISnapshot snapshot, HistogramGroupType groupBy) throws SnapshotException {
		// Each call builds a fresh HDAnalyzerImpl, so no analyzer state is shared between calls of
		// this helper.
		HDAnalyzer analyzer = new HDAnalyzerImpl();
		PaginationRequest paginationRequest = new PaginationRequest(1, 300, null, "", null,0);
		Response<HistogramData> histogram = analyzer.computeHistogramInfo(snapshot, groupBy, null, paginationRequest);
		System.out.println();
	}

	public static void getHistoChild(ISnapshot snapshot) {
		HDAnalyzer a = new HDAnalyzerImpl();
		PaginationRequest paginationRequest = new PaginationRequest(1, 300, null, "", null,0);
		// Fetches the children of histogram entry 109076 grouped by package, with an empty string
		// as the third argument, and prints each child's label.
		Response<HistogramData> histogram = a.getHistogramChildrenInfo(snapshot, 109076, "", HistogramGroupType.BY_PACKAGE,
				paginationRequest);
		List<HistogramData> items = histogram.getResults();
		for (HistogramData item : items) {
			System.out.println("Item - " + item.getLabel());
		}
	}

	public static void inspector(ISnapshot snapshot, int objectId) {
		HDAnalyzer analyzer = new HDAnalyzerImpl();
		PaginationRequest paginationRequest = new PaginationRequest(1, 100, null, null, null, 0);
		// Prints each attribute of the given object as a name and value pair, taken from a page of
		// up to 100 with no ordering.
		Response<AttributeWrapper> attributes = analyzer.getInspectorAttributes(snapshot, objectId, paginationRequest, 0);
		for (AttributeWrapper attribute : attributes.getResults()) {
			System.out.println("Name - " + attribute.getName() + ", Value - " + attribute.getValue());
		}
	}

	public static void getHistogram(ISnapshot snapshot) {
		HDAnalyzer a = new HDAnalyzerImpl();
		PaginationRequest paginationRequest = new PaginationRequest(1, 10, Order.DESC, "retainedSize", null,0);
		// Builds a class histogram, asks for 10 rows descending by retainedSize, and prints the
		// response through its toString.
		Response<HistogramData> histogram = a.computeHistogramInfo(snapshot, HistogramGroupType.BY_CLASS, null,
				paginationRequest);
		System.out.println("Histogram - " + histogram);
	}

	public static void getHistoChild(ISnapshot snapshot, HDAnalyzer analyzer) {
		PaginationRequest paginationRequest = new PaginationRequest(1, 300, null, "", null,0);
		// Same child lookup as the one-argument overload above, but for entry 172689, grouped by
		// class, on an analyzer the caller supplies.
		analyzer.getHistogramChildrenInfo(snapshot, 172689, "", HistogramGroupType.BY_CLASS, paginationRequest);
		System.out.println("Histo Child...");
	}

	public static void getTopConsumer(ISnapshot snapshot) throws SnapshotException {
		// Runs the top_consumers_html command; the result is used as a SectionSpec whose children
		// are each cast to QuerySpec.
		IResult result = Helper.executeCmd(snapshot, "top_consumers_html");
		SectionSpec sectionSpec = (SectionSpec) result;
		List<Spec> list = sectionSpec.getChildren();
		for (Spec spec : list) {
			QuerySpec qs = (QuerySpec) spec;
			System.out.println(qs.getName());
			String name = qs.getName();
			// Section names are compared ignoring case; sections with any other name are printed
			// and then skipped.
			if ("Biggest Objects (Overview)".equalsIgnoreCase(name)) {
				IResultPie res = (IResultPie) qs.getResult();
				List<? extends IResultPie.Slice> slices = res.getSlices();
				List<LargeObject> largeObjects = new ArrayList<>(slices.size());
				for (IResultPie.Slice slice : slices) {
					String label = slice.getLabel();
					// A slice without a context object gets id -1 in its LargeObject.
					int objectId = (slice.getContext() != null) ? slice.getContext().getObjectId() : -1;
					double value = slice.getValue();
					String desc = slice.getDescription();
					LargeObject largeObject = new LargeObject(label, objectId, value, desc);
					largeObjects.add(largeObject);
				}
			} else if ("Biggest Objects".equalsIgnoreCase(name)) {
				// The "Biggest Objects" table is read by column index: 0 is printed as the class
				// name, 1 as the shallow heap and 2 as the retained heap.
				ObjectListResult.Outbound objList = (ObjectListResult.Outbound) qs.getResult();
				List<?> listEle = objList.getElements();
				List<HistogramData> items = listEle.stream().map(e -> {
					// Each HistogramData is created empty; only the printed column values come
					// from the row.
					HistogramData item = new HistogramData();
					System.out.println("Class Name - " + objList.getColumnValue(e, 0));
					System.out.println("Shallow Heap - " + objList.getColumnValue(e, 1));
					System.out.println("Retained Heap - " + objList.getColumnValue(e, 2));
					return item;
				}).collect(Collectors.toList());
				Column[] cols = objList.getColumns();
				for (Column col : cols) {
					System.out.println("Col - " + col.getLabel());
				}
			}
		}
		System.out.println("Got result - " + result.getResultMetaData());
	}

	/**
	 * Parses a heap dump and returns the snapshot of it.
	 *
	 * @param filePath   path to the heap dump
	 * @param options    snapshot factory options
	 * @param disposable If true, we automatically dispose the snapshot for you. false
	 *                   to manage it yourself.
	 * @return parsed snapshot, or null when disposable is true, as it is disposed already
	 * @throws SnapshotException error while parsing the heap dump
	 */
	public ISnapshot getSnapshot(String filePath, Map<String, String> options, boolean disposable)
			throws SnapshotException {
		ISnapshot snapshot = null;
		try {
			System.out.println("Parsing HD: " + filePath + " ...");
			File hdFile = new File(filePath);
			// A missing or unreadable file only prints a message; openSnapshot is still tried, and
			// if it fails that failure is rethrown below.
			if (!hdFile.exists() || !hdFile.canRead()) {
				System.out.println("Heap dump file not found or unreadable: " + filePath);
			}

			snapshot = SnapshotFactory.openSnapshot(hdFile, options, new SysOutProgressListener());
			System.out.println("Parsed HD successfully...");
		} catch (Exception e) {
			System.out.println("Sorry! Failed to parse your heap dump: " + e.getMessage());
			// Every failure, including one that is already a SnapshotException, is wrapped in a
			// new SnapshotException.
			throw new SnapshotException(e);
		} finally {
			if (disposable) {
				disposeSnapshot(snapshot);
				// Clearing the local makes the return yield null rather than a disposed snapshot,
				// because finally runs before the return.
				snapshot = null;
			}
		}
		return snapshot;
	}

	/**
	 * Disposes the given snapshot through the snapshot factory.
	 * 
	 * @param snapshot MAT snapshot to be disposed
	 */
	public static void disposeSnapshot(ISnapshot snapshot) {
		SnapshotFactory.dispose(snapshot);
	}

	// Track which snapshots are already scheduled for dispose (weak to avoid leaks).
	private static final Map<ISnapshot, Boolean> disposedSnapshots = Collections
			.synchronizedMap(new WeakHashMap<ISnapshot, Boolean>());

	/**
	 * A single worker runs the queued disposals one at a time, in the order they were submitted;
	 * as a daemon thread it does not keep the JVM alive.
	 */
	public static final ExecutorService snapshotDisposer = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "SnapshotDisposer");
		t.setDaemon(true);
		return t;
	});

	static {
		// The hook stops new submissions, waits up to 5 seconds for queued disposals, and then
		// interrupts whatever is still running.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			// ensure executor shutdown so snapshot disposal completes or is cancelled
			snapshotDisposer.shutdown();
			try {
				if (!snapshotDisposer.awaitTermination(5, TimeUnit.SECONDS)) {
					snapshotDisposer.shutdownNow();
				}
			} catch (InterruptedException e) {
				snapshotDisposer.shutdownNow();
				// Restores the interrupt flag that awaitTermination cleared, after forcing
				// shutdown.
				Thread.currentThread().interrupt();
			}
		}));
	}

	public static void disposeSnapshotAsync(ISnapshot snapshot) {
		// A null snapshot is ignored, so it never enters the map or the queue.
		if (snapshot == null)
			return;
		// quick duplicate check
		synchronized (disposedSnapshots) {
			// Check and insert happen under the map's own lock, so two concurrent callers cannot
			// both pass for the same snapshot.
			if (disposedSnapshots.containsKey(snapshot))
				return;
			disposedSnapshots.put(snapshot, Boolean.TRUE);
		}
		// submit background disposal
		snapshotDisposer.submit(() -> {
			try {
				// Errors are caught and printed here, because submit would otherwise hold them in
				// a Future that no caller reads.
				disposeSnapshot(snapshot);
			} catch (Throwable t) {
				System.out.println("Error disposing snapshot: " + t.getMessage());
			}
		});
	}
}
