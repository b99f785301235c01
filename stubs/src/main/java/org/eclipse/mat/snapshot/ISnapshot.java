// Stand-in for the Eclipse Memory Analyzer API.
package org.eclipse.mat.snapshot;

import java.util.Collection;
import java.util.regex.Pattern;

import org.eclipse.mat.SnapshotException;
import org.eclipse.mat.snapshot.model.GCRootInfo;
import org.eclipse.mat.snapshot.model.IClass;
import org.eclipse.mat.snapshot.model.IObject;
import org.eclipse.mat.util.IProgressListener;

/**
 * An opened heap dump. Its objects are the ones reachable from the GC roots, numbered 0..n-1 in
 * address order.
 */
public interface ISnapshot {

    SnapshotInfo getSnapshotInfo();

    /** The id of the object at the address, or a negative number when there is none. */
    int mapAddressToId(long address) throws SnapshotException;

    long mapIdToAddress(int objectId) throws SnapshotException;

    IObject getObject(int objectId) throws SnapshotException;

    IClass getClassOf(int objectId) throws SnapshotException;

    Collection<IClass> getClasses() throws SnapshotException;

    /** Classes whose whole name matches the pattern, with all their subclasses when asked. */
    Collection<IClass> getClassesByName(Pattern namePattern, boolean includeSubClasses) throws SnapshotException;

    /** Classes of exactly that name, with all their subclasses when asked. */
    Collection<IClass> getClassesByName(String name, boolean includeSubClasses) throws SnapshotException;

    boolean isArray(int objectId);

    long getHeapSize(int objectId) throws SnapshotException;

    long getRetainedHeapSize(int objectId) throws SnapshotException;

    int[] getOutboundReferentIds(int objectId) throws SnapshotException;

    int[] getInboundRefererIds(int objectId) throws SnapshotException;

    int[] getGCRoots() throws SnapshotException;

    boolean isGCRoot(int objectId);

    /** Null when the object is no GC root. */
    GCRootInfo[] getGCRootInfo(int objectId) throws SnapshotException;

    /** -1 when only the GC roots as a whole keep the object alive. */
    int getImmediateDominatorId(int objectId) throws SnapshotException;

    /** The objects the given one immediately dominates; for -1, those only the GC roots as a whole keep alive. */
    int[] getImmediateDominatedIds(int objectId) throws SnapshotException;

    /** Those of the given objects that none of the others dominates. */
    int[] getTopAncestorsInDominatorTree(int[] objectIds, IProgressListener listener) throws SnapshotException;

    void dispose();
}
