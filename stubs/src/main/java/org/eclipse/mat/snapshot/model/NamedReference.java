// Stand-in for the Eclipse Memory Analyzer API: only what this code base calls, written from its callers.
package org.eclipse.mat.snapshot.model;

import org.eclipse.mat.snapshot.ISnapshot;

/** A reference together with the name it is held under. */
public class NamedReference extends ObjectReference {

    private final String name;

    public NamedReference(ISnapshot snapshot, long address, String name) {
        super(snapshot, address);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
