// Stand-in for the Eclipse Memory Analyzer API.
package org.eclipse.mat.report;

import org.eclipse.mat.query.IResult;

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
