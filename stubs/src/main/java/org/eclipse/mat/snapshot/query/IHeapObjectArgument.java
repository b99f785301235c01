// Stand-in for the Eclipse Memory Analyzer API.
package org.eclipse.mat.snapshot.query;

import org.eclipse.mat.SnapshotException;
import org.eclipse.mat.util.IProgressListener;

public interface IHeapObjectArgument extends Iterable<int[]> {

    int[] getIds(IProgressListener listener) throws SnapshotException;

    String getLabel();
}
