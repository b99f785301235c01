// Stand-in for the Eclipse Memory Analyzer API.
package org.eclipse.mat.snapshot.query;

import java.net.MalformedURLException;
import java.net.URL;

/** Icons of class reference rows: a class referenced by plain, mixed or old instances, in or out. */
public final class Icons {

    public static final URL CLASS_IN = icon("class_in");
    public static final URL CLASS_OUT = icon("class_out");
    public static final URL CLASS_IN_MIXED = icon("class_in_mixed");
    public static final URL CLASS_OUT_MIXED = icon("class_out_mixed");
    public static final URL CLASS_IN_OLD = icon("class_in_old");
    public static final URL CLASS_OUT_OLD = icon("class_out_old");

    private Icons() {
    }

    /**
     * A fixed file URL is built here without any check that an image exists, whereas MAT's Icons
     * point at image resources that ship with it.
     */
    private static URL icon(String name) {
        try {
            return new URL("file:/icons/" + name + ".gif");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }
}
