/*
 * Declares the heap dump analyses a caller runs against an open snapshot: object fields,
 * references, paths to GC roots, the dominator tree and the class histogram. Tree views are walked
 * one level per call, and an id path or a package name tells which row to expand.
 */
package com.elnoza.api;

import java.util.List;

import org.eclipse.mat.snapshot.ISnapshot;

import com.elnoza.model.common.JavaObject;
import com.elnoza.model.common.Response;
import com.elnoza.model.dominatortree.DominatorTreeData;
import com.elnoza.model.dominatortree.Grouping;
import com.elnoza.model.histogram.HistogramData;
import com.elnoza.model.histogram.HistogramGroupType;
import com.elnoza.model.inspector.AttributeWrapper;
import com.elnoza.model.leaksuspect.CommonPath;
import com.elnoza.model.leaksuspect.ShortestPath;
import com.elnoza.util.entity.PaginationRequest;

/**
 * The analyses of a parsed heap dump. Each answers a page of its result as the PaginationRequest
 * asks: rows whose label matches its search text, sorted by its column and order.
 */
public interface HDAnalyzer {

    /** The fields of an object (the static fields of a class) with their values, each masked by the percentage. */
    Response<AttributeWrapper> getInspectorAttributes(ISnapshot snapshot, int objectId,
            PaginationRequest paginationRequest, double maskPercentage);

    /** The merged shortest paths from GC roots to every instance of a class, the given references left out. */
    Response<CommonPath> getRootsOfMergePathToGCRootsByClassId(ISnapshot snapshot, int classId, List<String> excludes,
            PaginationRequest paginationRequest);

    /** The object with its shortest paths to GC roots, from the start-th path on, at most numberOfPaths of them. */
    Response<ShortestPath> getPathToGCRoots(ISnapshot snapshot, int objectId, int start, int numberOfPaths);

    /**
     * The top-level rows of the dominator tree, grouped as groupBy asks.
     */
    Response<? extends DominatorTreeData> getDominatorTreeRoots(ISnapshot snapshot, Grouping groupBy,
            String hdFilePath, PaginationRequest paginationRequest);

    /** The children of the dominator tree row that the id path (from a root down) leads to. */
    Response<? extends DominatorTreeData> getDominatorTreeChildren(ISnapshot snapshot, int objectId,
            List<Integer> idPathInResultTree, Grouping groupBy, PaginationRequest paginationRequest, int level,
            boolean isRoot);

    /**
     * The distinct objects the given object refers to, one row each.
     */
    Response<JavaObject> getOutboundOfObject(ISnapshot snapshot, int objectId, PaginationRequest paginationRequest);

    /**
     * The distinct objects that refer to the given object, one row each.
     */
    Response<JavaObject> getInboundOfObject(ISnapshot snapshot, int objectId, PaginationRequest paginationRequest);

    /** The next level of the inbound tree: the objects referring to the given row's object. */
    Response<JavaObject> getChildrenInboundOfObject(ISnapshot snapshot, int objectId,
            PaginationRequest paginationRequest, List<Integer> idPathInResultTree);

    /**
     * The top level of the histogram: grouped by class, a row for every class; by package, a row
     * for each top-level package and for each class with no package.
     */
    Response<HistogramData> computeHistogramInfo(ISnapshot snapshot, HistogramGroupType groupBy, String hdFilePath,
            PaginationRequest paginationRequest);

    /** The sub-packages and classes of a package ("" for the top level) in the histogram by package. */
    Response<HistogramData> getHistogramChildrenInfo(ISnapshot snapshot, int objectId, String packageName,
            HistogramGroupType groupBy, PaginationRequest paginationRequest);

    /** The id of the thread object with this name and technical name, or Helper.ILLEGAL_OBJECT_ID. */
    int getThreadObjectId(ISnapshot snapshot, String threadName, String objectName);
}
