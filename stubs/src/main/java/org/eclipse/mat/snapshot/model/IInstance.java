// Stand-in for the Eclipse Memory Analyzer API: only what this code base calls, written from its callers.
package org.eclipse.mat.snapshot.model;

import java.util.List;

/** An object with fields: neither an array nor a class. */
public interface IInstance extends IObject {

    List<Field> getFields();
}
