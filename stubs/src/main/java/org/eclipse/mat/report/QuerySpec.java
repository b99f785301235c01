// Stand-in for the Eclipse Memory Analyzer API: only what this code base calls, written from its callers.
package org.eclipse.mat.report;

import org.eclipse.mat.query.IResult;

/** One named part of a report with its result. */
public class QuerySpec extends Spec {

    private final IResult result;

    public QuerySpec(String name, IResult result) {
        super(name);
        this.result = result;
    }

    public IResult getResult() {
        return result;
    }
}
