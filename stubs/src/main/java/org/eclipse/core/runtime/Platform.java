// Stand-in for the Eclipse Memory Analyzer API.
package org.eclipse.core.runtime;

public final class Platform {

    private Platform() {
    }

    /** The analyzer runs outside an OSGi framework and has no extensions to register. */
    public static void initfakeOsgi() {
    }
}
