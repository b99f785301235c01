// Stand-in for the Eclipse Memory Analyzer API.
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
