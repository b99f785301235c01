// Stand-in for the Eclipse Memory Analyzer API.
package org.eclipse.mat.query;

public interface IResult {

    /** No result here carries metadata. */
    default Object getResultMetaData() {
        // This stub defaults it to null, while MAT's IResult leaves getResultMetaData abstract.
        return null;
    }
}
