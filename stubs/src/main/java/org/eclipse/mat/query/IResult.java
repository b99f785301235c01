// Stand-in for the Eclipse Memory Analyzer API: only what this code base calls, written from its callers.
package org.eclipse.mat.query;

public interface IResult {

    /** No result here carries metadata. */
    default Object getResultMetaData() {
        return null;
    }
}
