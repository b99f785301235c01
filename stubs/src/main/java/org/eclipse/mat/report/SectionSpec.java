// Stand-in for the Eclipse Memory Analyzer API.
package org.eclipse.mat.report;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.mat.query.IResult;

public class SectionSpec extends Spec implements IResult {

    private final List<Spec> children = new ArrayList<>();

    public SectionSpec(String name) {
        super(name);
    }

    public void add(Spec child) {
        children.add(child);
    }

    public List<Spec> getChildren() {
        return children;
    }
}
