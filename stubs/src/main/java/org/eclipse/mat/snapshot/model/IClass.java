// Stand-in for the Eclipse Memory Analyzer API.
package org.eclipse.mat.snapshot.model;

import java.util.List;

import org.eclipse.mat.SnapshotException;

public interface IClass extends IObject {

    String getName();

    boolean isArrayType();

    boolean hasSuperClass();

    IClass getSuperClass();

    List<IClass> getSubclasses();

    /** Ids of the instances of exactly this class. */
    int[] getObjectIds() throws SnapshotException;

    List<Field> getStaticFields();
}
