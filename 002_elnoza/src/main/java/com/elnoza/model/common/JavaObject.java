/*
 * Mutable row bean that the reference views fill through setters. getLabelData hands only the
 * label to the search filter, so rows are matched by label alone.
 */
package com.elnoza.model.common;

import com.elnoza.util.Searchable;

/**
 * An object in the outbound or inbound references of another, with the referring field (prefix)
 * and its GC root types (suffix).
 */
public class JavaObject implements Searchable {

    /**
     * Snapshot object id; the tests pass it back into further queries, such as the inbound lookup
     * of a referenced object.
     */
    private int objectId;
    private String label;
    private long shallowSize;
    /**
     * Bytes that would be freed along with this object, its own shallow bytes included.
     */
    private long retainedSize;
    private int objectType;
    private boolean gcRoot;
    private boolean threadObject;
    private boolean hasOutbound;
    private boolean hasInbound;
    /**
     * Name of the referring field: "first" for the node a holder refers to through that field. The
     * tests also meet "name" and "ROOT" here.
     */
    private String prefix;
    /**
     * GC root types as text; the tests expect it to be non-empty for a thread found among the
     * inbound rows of its name string.
     */
    private String suffix;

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

    public long getShallowSize() {
        return shallowSize;
    }

    public void setShallowSize(long shallowSize) {
        this.shallowSize = shallowSize;
    }

    public long getRetainedSize() {
        return retainedSize;
    }

    public void setRetainedSize(long retainedSize) {
        this.retainedSize = retainedSize;
    }

    public void setObjectType(int objectType) {
        this.objectType = objectType;
    }

    public void setGCRoot(boolean gcRoot) {
        this.gcRoot = gcRoot;
    }

    public void setThreadObject(boolean threadObject) {
        this.threadObject = threadObject;
    }

    public void setHasOutbound(boolean hasOutbound) {
        this.hasOutbound = hasOutbound;
    }

    public void setHasInbound(boolean hasInbound) {
        this.hasInbound = hasInbound;
    }

    public String getPrefix() {
        return prefix;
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

    /**
     * Only the label is offered to the search, so text in the prefix or suffix is never matched.
     */
    @Override
    public Object getLabelData() {
        return label;
    }
}
