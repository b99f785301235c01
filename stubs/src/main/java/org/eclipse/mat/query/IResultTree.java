// Stand-in for the Eclipse Memory Analyzer API.
package org.eclipse.mat.query;

import java.util.List;

public interface IResultTree extends IResult {

    Column[] getColumns();

    List<?> getElements();

    boolean hasChildren(Object row);

    List<?> getChildren(Object row);

    Object getColumnValue(Object row, int columnIndex);

    IContextObject getContext(Object row);
}
