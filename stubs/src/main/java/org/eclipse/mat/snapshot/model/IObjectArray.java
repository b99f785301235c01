// Stand-in for the Eclipse Memory Analyzer API.
package org.eclipse.mat.snapshot.model;

public interface IObjectArray extends IObject {

    int getLength();

    /** Addresses held from offset on, 0 for null. */
    long[] getReferenceArray(int offset, int length);
}
