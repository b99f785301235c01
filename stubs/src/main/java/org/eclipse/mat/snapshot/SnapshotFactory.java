// Stand-in for the Eclipse Memory Analyzer API.
package org.eclipse.mat.snapshot;

import java.io.File;
import java.util.Map;

import org.eclipse.mat.SnapshotException;
import org.eclipse.mat.util.IProgressListener;

public final class SnapshotFactory {

    private SnapshotFactory() {
    }

    /** Reads an HPROF heap dump; no option changes how. */
    public static ISnapshot openSnapshot(File file, Map<String, String> options, IProgressListener listener)
            throws SnapshotException {
        // Every file goes to the HPROF reader here, whereas MAT chooses a parser by the dump's
        // format.
        try {
            return new HprofSnapshot(file, listener);
        } catch (Exception e) {
            throw new SnapshotException("Cannot read heap dump " + file + ": " + e.getMessage(), e);
        }
    }

    public static void dispose(ISnapshot snapshot) {
        if (snapshot != null)
            snapshot.dispose();
    }
}
