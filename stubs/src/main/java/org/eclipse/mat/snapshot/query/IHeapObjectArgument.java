// Stand-in for the Eclipse Memory Analyzer API: only what this code base calls, written from its callers.
package org.eclipse.mat.snapshot.query;

import org.eclipse.mat.SnapshotException;
import org.eclipse.mat.util.IProgressListener;

/** A set of objects handed to a query, as ids, all at once or in chunks. */
public interface IHeapObjectArgument extends Iterable<int[]> {

    int[] getIds(IProgressListener listener) throws SnapshotException;

    String getLabel();
}
