/*
 * Class-level dominator row that reuses the parent's fields, with the class id as object id and
 * the class name as label.
 */
package com.elnoza.model.dominatortree;

/**
 * A row of the dominator tree grouped by class: the class and the number of its objects in the row.
 */
public class ClassDTData extends DominatorTreeData {

    private int numberOfObjects;

    public ClassDTData(int classId, String className, int numberOfObjects, long shallowSize, long retainedSize,
            double percentage) {
        // Prefix and suffix are null because a class row has no referring field and no root types.
        super(classId, className, shallowSize, retainedSize, percentage, null, null);
        this.numberOfObjects = numberOfObjects;
    }

    public int getNumberOfObjects() {
        return numberOfObjects;
    }
}
