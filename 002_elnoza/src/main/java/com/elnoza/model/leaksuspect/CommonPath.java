/*
 * Recursive tree node filled by setters. Children hold the deeper rows, and search matches the
 * class name rather than an object label.
 */
package com.elnoza.model.leaksuspect;

import java.util.List;

import com.elnoza.util.Searchable;

/**
 * A row of the merged shortest paths from GC roots to a set of objects: the class of the row's
 * object, how many of the set go through it and their sizes, and the rows below (null on a leaf).
 */
public class CommonPath implements Searchable {

    private int objectId;
    private String className;
    private int objectType;
    /**
     * The tests expect every top-level row of a merged path result to be a GC root.
     */
    private boolean gCRoot;
    /**
     * GC root types of this row's object, as text.
     */
    private String suffix;
    /**
     * Boxed Integer, so unlike the primitive fields it can be left null.
     */
    private Integer refObjects;
    /**
     * Shallow size of this row's own object.
     */
    private long shallowHeap;
    /**
     * Summed shallow size of the set members whose paths pass through this row.
     */
    private long refShallowHeap;
    private long retainedHeap;
    /**
     * Null rather than empty on a leaf, so code that walks the tree must test for null before
     * iterating.
     */
    private List<CommonPath> children;

    public int getObjectId() {
        return objectId;
    }

    public void setObjectId(int objectId) {
        this.objectId = objectId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setObjectType(int objectType) {
        this.objectType = objectType;
    }

    public boolean isgCRoot() {
        return gCRoot;
    }

    public void setgCRoot(boolean gCRoot) {
        this.gCRoot = gCRoot;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public Integer getRefObjects() {
        return refObjects;
    }

    public void setRefObjects(Integer refObjects) {
        this.refObjects = refObjects;
    }

    public void setShallowHeap(long shallowHeap) {
        this.shallowHeap = shallowHeap;
    }

    public void setRefShallowHeap(long refShallowHeap) {
        this.refShallowHeap = refShallowHeap;
    }

    public void setRetainedHeap(long retainedHeap) {
        this.retainedHeap = retainedHeap;
    }

    public List<CommonPath> getChildren() {
        return children;
    }

    public void setChildren(List<CommonPath> children) {
        this.children = children;
    }

    @Override
    public Object getLabelData() {
        return className;
    }
}
