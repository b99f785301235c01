// Stand-in for the Eclipse Memory Analyzer API.
package org.eclipse.mat.snapshot.model;

import java.util.List;

import org.eclipse.mat.SnapshotException;

public interface IObject {

    int getObjectId();

    long getObjectAddress();

    IClass getClazz();

    long getUsedHeapSize();

    /** Bytes freed if this object were gone: its own and those of the objects it alone keeps alive. */
    long getRetainedHeapSize();

    /** Class name and address, e.g. "java.lang.String @ 0x7ff001a8". */
    String getTechnicalName();

    /** What the object holds in words (the text of a String, a thread's name), or null. */
    String getClassSpecificName();

    /** The technical name, followed by two spaces and the class specific name when there is one. */
    String getDisplayName();

    /** The references this object holds, each named by its field, "[index]" or "<class>". */
    List<NamedReference> getOutboundReferences();

    /** Why this object is a GC root, or null when it is none. */
    GCRootInfo[] getGCRootInfo() throws SnapshotException;

    /** The value of the named field: a boxed primitive, an IObject, or null. */
    Object resolveValue(String field) throws SnapshotException;
}
