// Stand-in for the Eclipse Memory Analyzer API.
package org.eclipse.mat.snapshot.model;

import org.eclipse.mat.SnapshotException;
import org.eclipse.mat.snapshot.ISnapshot;

public class ObjectReference {

    private final ISnapshot snapshot;
    private final long address;

    public ObjectReference(ISnapshot snapshot, long address) {
        this.snapshot = snapshot;
        this.address = address;
    }

    public long getObjectAddress() {
        return address;
    }

    public int getObjectId() throws SnapshotException {
        int id = snapshot.mapAddressToId(address);
        if (id < 0)
            throw new SnapshotException("No object at 0x" + Long.toHexString(address));
        return id;
    }

    public IObject getObject() throws SnapshotException {
        return snapshot.getObject(getObjectId());
    }
}
