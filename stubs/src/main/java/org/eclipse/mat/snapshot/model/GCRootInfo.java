// Stand-in for the Eclipse Memory Analyzer API.
package org.eclipse.mat.snapshot.model;

import java.util.LinkedHashSet;
import java.util.Set;

public class GCRootInfo {

    /** Root types: bit i stands for NAMES[i]. */
    public interface Type {
        int UNKNOWN = 1;
        int SYSTEM_CLASS = 2;
        int NATIVE_LOCAL = 4;
        int NATIVE_STATIC = 8;
        int THREAD_BLOCK = 16;
        int BUSY_MONITOR = 32;
        int JAVA_LOCAL = 64;
        int NATIVE_STACK = 128;
        int THREAD_OBJ = 256;
    }

    private static final String[] NAMES = { "Unknown", "System Class", "JNI Local", "JNI Global", "Thread Block",
            "Busy Monitor", "Java Local", "Native Stack", "Thread" };

    private final int type;

    /**
     * Only the type is kept here, whereas MAT's GCRootInfo also records the root's object and
     * context addresses and ids.
     */
    public GCRootInfo(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /** The distinct type names of the given roots, in order, joined by ", ". */
    public static String getTypeSetAsString(GCRootInfo[] roots) {
        Set<String> names = new LinkedHashSet<>();
        for (GCRootInfo root : roots)
            names.add(NAMES[Integer.numberOfTrailingZeros(root.type)]);
        return String.join(", ", names);
    }
}
