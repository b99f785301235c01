// Stand-in for the Eclipse Memory Analyzer API.
package org.eclipse.mat.query;

import java.util.List;

public interface IResultPie extends IResult {

    List<? extends Slice> getSlices();

    interface Slice {

        String getLabel();

        /** The slice's object, or null for a slice that stands for no single object. */
        IContextObject getContext();

        double getValue();

        String getDescription();
    }
}
