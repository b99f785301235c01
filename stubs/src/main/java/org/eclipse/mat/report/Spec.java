// Stand-in for the Eclipse Memory Analyzer API: only what this code base calls, written from its callers.
package org.eclipse.mat.report;

public abstract class Spec {

    private final String name;

    protected Spec(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
