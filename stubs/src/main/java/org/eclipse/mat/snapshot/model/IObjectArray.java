// Stand-in for the Eclipse Memory Analyzer API: only what this code base calls, written from its callers.
package org.eclipse.mat.snapshot.model;

public interface IObjectArray extends IObject {

    int getLength();

    /** Addresses held from offset on, 0 for null. */
    long[] getReferenceArray(int offset, int length);
}
