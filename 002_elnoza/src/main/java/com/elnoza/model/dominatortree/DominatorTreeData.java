/*
 * Immutable row, set entirely through the constructor. ClassDTData extends it for rows grouped by
 * class.
 */
package com.elnoza.model.dominatortree;

import com.elnoza.util.Searchable;

/**
 * A row of the dominator tree: an object with what it alone keeps alive, how its immediate
 * dominator refers to it (prefix) and its GC root types (suffix).
 */
public class DominatorTreeData implements Searchable {

    private int objectId;
    private String label;
    private long shallowSize;
    /**
     * The tests sort on this column ("retainedSize") in DESC order and expect each row to retain
     * no more than the row before it.
     */
    private long retainedSize;
    private double percentage;
    /**
     * Field through which the immediate dominator refers to this object, for example "first" for
     * the node held by the holder; null on class-grouped rows.
     */
    private String prefix;
    private String suffix;

    public DominatorTreeData(int objectId, String label, long shallowSize, long retainedSize, double percentage,
            String prefix, String suffix) {
        this.objectId = objectId;
        this.label = label;
        this.shallowSize = shallowSize;
        this.retainedSize = retainedSize;
        this.percentage = percentage;
        this.prefix = prefix;
        this.suffix = suffix;
    }

    public int getObjectId() {
        return objectId;
    }

    public String getLabel() {
        return label;
    }

    public long getShallowSize() {
        return shallowSize;
    }

    public long getRetainedSize() {
        return retainedSize;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    /**
     * Search matches the label, which is the class name on grouped rows and the object label
     * otherwise.
     */
    @Override
    public Object getLabelData() {
        return label;
    }
}
