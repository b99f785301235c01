/*
 * Recursive row filled by setters in which each child is one step nearer a GC root. Following
 * getChildren until it returns null therefore ends on a root, which is what the tests check.
 */
package com.elnoza.model.leaksuspect;

import java.util.List;

import com.elnoza.util.Searchable;

/**
 * A row of the paths from GC roots to an object: the object, how it is referred to (prefix), its
 * GC root types (suffix) and the next rows towards the GC roots (null on a leaf).
 */
public class ShortestPath implements Searchable {

    /**
     * Id of this row's object; the head row of a result carries the id that was asked for.
     */
    private int objectId;
    private String label;
    private long shallowSize;
    private long retainedSize;
    private int objectType;
    /**
     * The tests expect this to be true on the row where children becomes null.
     */
    private boolean gcRoot;
    private String prefix;
    private String suffix;
    /**
     * Null on a leaf, so a walk down the first child stops there.
     */
    private List<ShortestPath> children;

    public int getObjectId() {
        return objectId;
    }

    public void setObjectId(int objectId) {
        this.objectId = objectId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setShallowSize(long shallowSize) {
        this.shallowSize = shallowSize;
    }

    public void setRetainedSize(long retainedSize) {
        this.retainedSize = retainedSize;
    }

    public void setObjectType(int objectType) {
        this.objectType = objectType;
    }

    public boolean isGCRoot() {
        return gcRoot;
    }

    public void setGCRoot(boolean gcRoot) {
        this.gcRoot = gcRoot;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public List<ShortestPath> getChildren() {
        return children;
    }

    public void setChildren(List<ShortestPath> children) {
        this.children = children;
    }

    @Override
    public Object getLabelData() {
        return label;
    }
}
