// Stand-in for the Eclipse Memory Analyzer API.
package org.eclipse.mat.snapshot.model;

import java.util.List;

public interface IInstance extends IObject {

    List<Field> getFields();
}
