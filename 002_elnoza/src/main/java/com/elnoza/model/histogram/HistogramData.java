/*
 * Mutable histogram row filled through setters; the label is the only text that searches match.
 */
package com.elnoza.model.histogram;

import com.elnoza.util.Searchable;

/**
 * A row of the histogram: a class (its object id) or a package (no object id, its full name as
 * label), with the number, shallow and retained size of its objects.
 */
public class HistogramData implements Searchable {

    /**
     * Package rows carry Helper.ILLEGAL_OBJECT_ID here, as the tests expect for the "com" package.
     */
    private int objectId;
    private String label;
    /**
     * Instance count, for example 3 for the test fixture's node class.
     */
    private long numberOfObjects;
    private long shallowSize;
    /**
     * Retained size of all instances together. The tests expect a class row and the same class
     * listed under its package to show equal values.
     */
    private long retainedSize;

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

    public long getNumberOfObjects() {
        return numberOfObjects;
    }

    public void setNumberOfObjects(long numberOfObjects) {
        this.numberOfObjects = numberOfObjects;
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

    @Override
    public Object getLabelData() {
        return label;
    }
}
