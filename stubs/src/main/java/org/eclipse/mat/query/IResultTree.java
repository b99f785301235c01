// Stand-in for the Eclipse Memory Analyzer API: only what this code base calls, written from its callers.
package org.eclipse.mat.query;

import java.util.List;

/** A result of rows in columns, each row with its object and its child rows. */
public interface IResultTree extends IResult {

    Column[] getColumns();

    List<?> getElements();

    boolean hasChildren(Object row);

    List<?> getChildren(Object row);

    Object getColumnValue(Object row, int columnIndex);

    IContextObject getContext(Object row);
}
